/*
 * Declares conversions from each kind of stored alert metadata to its export form, and MapStruct
 * generates the code at build time. The four overloads share one name, so the compiler picks the
 * target type from the argument's static type.
 */
package com.garravan.irt.common.model.supporttool.dto.export.mapper;

import com.garravan.irt.common.model.supporttool.ApiManagementAlertMetadata;
import com.garravan.irt.common.model.supporttool.CpiAlertMetadata;
import com.garravan.irt.common.model.supporttool.MetricAlertMetadata;
import com.garravan.irt.common.model.supporttool.ProAlertMetadata;
import com.garravan.irt.common.model.supporttool.dto.export.ApiManagementAlert;
import com.garravan.irt.common.model.supporttool.dto.export.CpiAlert;
import com.garravan.irt.common.model.supporttool.dto.export.MetricAlert;
import com.garravan.irt.common.model.supporttool.dto.export.ProAlert;

import org.apache.commons.text.StringEscapeUtils;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Named;
import org.mapstruct.factory.Mappers;

@Mapper(uses = {RuleExportMapper.class, BlobStoreEntryExportMapper.class})
public interface AlertExportMapper {

    // Loads the generated implementation once, when the interface is initialised; if annotation
    // processing did not run, this throws.
    AlertExportMapper INSTANCE = Mappers.getMapper(AlertExportMapper.class);

    ProAlert prepareAlertForExport(ProAlertMetadata proAlertMetadata);

    // Only this property passes through the escaping method below; other String properties are
    // copied unchanged. Nested values whose types the mappers in uses handle are converted by
    // them.
    @Mapping(target = "messageMetadata.alternateWebLink", source = "messageMetadata.alternateWebLink", qualifiedByName = "escapeAlternateWebLink")
    CpiAlert prepareAlertForExport(CpiAlertMetadata cpiAlertMetadata);

    ApiManagementAlert prepareAlertForExport(ApiManagementAlertMetadata apiManagementAlertMetadata);

    MetricAlert prepareAlertForExport(MetricAlertMetadata metricAlertMetadata);

    // Null passes through as null. Otherwise the link is XML 1.1 escaped: "a?x=1&y=2" becomes
    // "a?x=1&amp;y=2".
    @Named("escapeAlternateWebLink")
    default String escapeAlternateWebLink(String alternateWebLink) {
        if (alternateWebLink == null) {
            return null;
        }
        return StringEscapeUtils.escapeXml11(alternateWebLink);
    }
}
