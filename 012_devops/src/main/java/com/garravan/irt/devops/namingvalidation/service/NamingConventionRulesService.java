/*
 * Handles the write side of an agent's naming convention rules. upload resolves the agent and
 * checks that its platform supports naming rules, then has NamingConventionRuleCsvRowCreator parse
 * the file. It then cleans up the agent's previous rules, rejects rule names that already exist as
 * tags in the organization, and creates the new rules with their tags. Finally
 * NamingConventionRulesLinkService tags tracked objects, all within one transaction. The service
 * also serves a per-platform sample CSV from the classpath and rebuilds the stored rules as a
 * downloadable CSV.
 */
package com.garravan.irt.devops.namingvalidation.service;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.devops.namingvalidation.NamingConventionRules;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.NamingConventionRulesDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.devops.namingvalidation.domain.NamingConventionRuleCsvRow;
import com.garravan.irt.devops.namingvalidation.domain.NamingConventionRuleCsvRowCreator;
import com.garravan.irt.devops.namingvalidation.domain.NamingConventionRulesCsvRowsWithCsvFile;
import com.garravan.irt.devops.namingvalidation.dto.NamingConventionRulesResponse;
import com.garravan.irt.devops.namingvalidation.exception.NamingConventionRulesException;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.exceptions.CsvException;
import com.opencsv.exceptions.CsvValidationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@Service
@RequiredArgsConstructor
public class NamingConventionRulesService {

    private final NamingConventionRulesCleanupService namingConventionRulesCleanUpService;

    private final NamingConventionRulesLinkService namingConventionRulesLinkService;

    /**
     * Loads the agent for the given agent and organization ids at the start of an upload.
     */
    private final AgentSearchService agentServiceFacade;

    private final TagDao tagDao;

    private final NamingConventionRulesDao namingConventionRulesDao;

    /**
     * Cleanup, tag creation and tagging run in one transaction. An unchecked exception, such as
     * NamingConventionRulesException on a tag name clash, rolls back the cleanup as well. Checked
     * exceptions, such as IOException, CsvException or ExecutionException, roll back too.
     */
    @Transactional(rollbackFor = Exception.class)
    public NamingConventionRulesResponse upload(MultipartFile file,
                                                String organizationId,
                                                String agentId) throws IOException,
            CsvException,
            NamingConventionRulesException,
            ExecutionException, InterruptedException {
        log.debug("start upload of namingConventionRules --");

        boolean batchMode = false;
        Agent agent = Optional
                .ofNullable(agentServiceFacade.getById(agentId, organizationId, batchMode))
                .orElseThrow(() -> new NamingConventionRulesException("AgentId is missing."));

        // The platform decides which object types the rules may name. An empty set means the
        // platform does not support naming rules at all.
        Set<TrackedObjectType> supportedObjectTypesByAgent = TrackedObjectType.getObjectTypesSupportedForNamingConventionRules(
                agent.getPlatform()
        );

        if (supportedObjectTypesByAgent.isEmpty()) {
            throw new NamingConventionRulesException("Naming convention rules are not supported for this platform :");
        }

        // The creator keeps the supported types, and the same set is read back from it for the
        // tagging step.
        NamingConventionRuleCsvRowCreator namingConventionRuleCsvRowCreator = new NamingConventionRuleCsvRowCreator(supportedObjectTypesByAgent);

        List<NamingConventionRuleCsvRow> namingConventionRulesCsvRowsLinkedWithTags = createNamingConventionRulesLinkedWithTags(
                file,
                organizationId,
                agent,
                namingConventionRuleCsvRowCreator,
                batchMode
        );

        // Tagging works on the rows returned after tag creation, which are linked to their new
        // tags. Its response is the upload's result.
        NamingConventionRulesResponse tagTrackedObjects = namingConventionRulesLinkService.tagTrackedObjects(
                namingConventionRulesCsvRowsLinkedWithTags,
                namingConventionRuleCsvRowCreator.getSupportedObjectTypesByPlatform(),
                organizationId,
                agent,
                batchMode
        );

        log.debug("finish upload of namingConventionRules --");

        return tagTrackedObjects;
    }

    /**
     * Parsing runs before cleanup, so a file the creator rejects fails before the agent's previous
     * rules are touched. The name lookup runs after cleanup within the same transaction, so only
     * names still present after cleanup count as clashes.
     */
    private List<NamingConventionRuleCsvRow>
    createNamingConventionRulesLinkedWithTags(MultipartFile file,
                                              String organizationId,
                                              Agent agent,
                                              NamingConventionRuleCsvRowCreator namingConventionRuleCsvRowCreator,
                                              boolean batchMode) throws CsvValidationException, IOException {

        NamingConventionRulesCsvRowsWithCsvFile namingConventionRulesCsvRowsWithCsvFile = namingConventionRuleCsvRowCreator.createNamingConventionRulesCsvRowsWithCsv(
                file,
                agent
        );

        namingConventionRulesCleanUpService.cleanupNamingConventionRules(agent.getId(), organizationId, batchMode);

        // Rule names are collected into a set, so duplicate names in the file produce one lookup
        // entry.
        Set<String> tagNames = namingConventionRulesCsvRowsWithCsvFile
                .getNamingConventionRulesCsvRows()
                .stream()
                .map(NamingConventionRuleCsvRow::getName)
                .collect(Collectors.toSet());

        List<Tag> tags = tagDao.selectByNamesAndOrganizationId(tagNames, organizationId, batchMode);

        // Any existing tag in the organization with one of these names aborts the upload, and the
        // message lists those tags.
        if (!tags.isEmpty()) {
            String message = "There are already tag names defined with such names :" + tags;
            log.error("There are already tag names defined with such names :{}", tags);
            throw new NamingConventionRulesException(message);
        }

        // Creates the rules record and its tags from the parsed rows and the uploaded CSV, and
        // returns the rows linked with those tags.
        return namingConventionRulesLinkService.createNamingConventionRulesWithTags(
                organizationId,
                agent.getId(),
                namingConventionRulesCsvRowsWithCsvFile,
                batchMode
        );
    }

    /**
     * Copies the sample one byte at a time into memory. A missing classpath resource gives a null
     * stream and yields an empty array rather than an exception. An unsupported platform throws
     * from retrieveSamplePathPerAgent before any stream is opened.
     */
    public byte[] createNamingConventionRulesSample(Agent agent) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try (InputStream inputStream = getClass().getClassLoader().getResourceAsStream(retrieveSamplePathPerAgent(agent))) {
            if (inputStream != null) {
                int nRead;
                while ((nRead = inputStream.read()) != -1) {
                    byteArrayOutputStream.write(nRead);
                }
            }
        }
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Maps the CPI, PRO and API_MANAGEMENT platforms to their sample CSV paths on the classpath.
     * Every other platform falls through to an empty path.
     */
    private String retrieveSamplePathPerAgent(Agent agent) {
        String pathOfSample;

        switch (agent.getPlatform()) {
            case CPI: {
                pathOfSample = "namingconventionrulesdata/cpi/cpinamingconventionrulessample.csv";
                break;
            }
            case PRO: {
                pathOfSample = "namingconventionrulesdata/pro/pronamingconventionrulessample.csv";
                break;
            }
            case API_MANAGEMENT: {
                pathOfSample = "namingconventionrulesdata/apiMgmt/apimgmtnamingconventionrulessample.csv";
                break;
            }
            default:
                pathOfSample = "";
        }

        // An empty path can only come from the default branch, so the error names the agent's
        // system id.
        if (StringUtils.isEmpty(pathOfSample)) {
            throw new NamingConventionRulesException("There is no eligible sample for agent " + agent.getSystemId());
        }
        return pathOfSample;
    }

    /**
     * Reads the stored rules CSV using ';' as the separator and '|' as the escape character. It
     * writes a fixed header and then one line per stored record, with the fields rejoined by ';'.
     */
    public byte[] createExistingRulesFile(Agent agent, boolean batchMode) throws IOException, CsvValidationException {
        NamingConventionRules namingConventionRules = namingConventionRulesDao.getByAgentId(agent.getId(), batchMode);
        StringBuilder rulesBuilder = new StringBuilder();
        try (CSVReader reader = new CSVReaderBuilder(new StringReader(namingConventionRules.getRulesCsv()))
                .withCSVParser(new CSVParserBuilder().withEscapeChar('|').withSeparator(';').build())
                .build()) {
            // The header has eight columns: the tag, the object type and six name keys.
            rulesBuilder.append("Tag;Object type;Name key 1;Name key 2;Name key 3;Name key 4;Name key 5;Name key 6").append(System.lineSeparator());
            String[] csvRecord;
            while ((csvRecord = reader.readNext()) != null) {
                // For system id DEV1, the record ["DEV1:tagA", "IFLOW", "x"] becomes
                // "DEV1:tagA;IFLOW;x" and then "tagA;IFLOW;x". replace removes every occurrence of
                // the prefix in the line.
                String csvEntry = String.join(";", csvRecord);
                // stored tag names carry the agent's system id as prefix
                csvEntry = csvEntry.replace(agent.getSystemId() + ":", "");
                rulesBuilder.append(csvEntry).append(System.lineSeparator());
            }
        }
        // Lines end with the platform's line separator, and the text is encoded as UTF-8.
        return rulesBuilder.toString().getBytes(StandardCharsets.UTF_8);
    }
}
