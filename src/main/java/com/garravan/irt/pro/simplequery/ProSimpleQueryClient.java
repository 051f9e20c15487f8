/*
 * Posts query documents to the repository or directory query interface of a PI/PO system, turns
 * the XML replies into DTOs, and fetches the XML of single objects through the read interface.
 * Each public call builds its own HTTP client from the injected factory and TLS strategy. It sends
 * one request with basic auth from the connection properties and closes the client before
 * returning. querySwcMapping and queryObjects both go through executeQuery, which posts the query,
 * rejects any reply other than 200 and parses the body with dom4j. queryObjects then maps the
 * matrix rows to SimpleQueryResultRow, and the class keeps no state between calls.
 */
package com.garravan.irt.pro.simplequery;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.common.utils.HttpClientUtils;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.pro.exception.ProApiException;
import com.garravan.irt.pro.simplequery.dto.SimpleQueryResultRow;
import com.garravan.irt.pro.simplequery.dto.SwcMappingObjectDto;
import com.garravan.irt.pro.util.SimpleQueryRequestUtils;

import jakarta.xml.bind.DatatypeConverter;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.net.URIBuilder;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Client of the Enterprise Services Repository query interface. Queries are an HTTP POST of an
 * XML query document to {protocol}://{host}:{port}/rep/query/int?container=any with basic auth;
 * the reply is a queryResult document whose matrix holds one row per result.
 * <p>
 * The Integration Directory offers the same interface under /dir/query/int. An object query
 * ({@link #queryObjects}) asks for the attributes RA_XILINK, OBJECTID, VERSIONID, MODIFYDATE
 * (epoch milliseconds), MODIFYUSER and, in the repository, RA_WORKSPACE_ID and WS_NAME (the SWC
 * version id and name); each row holds one cell per attribute in that order, the RA_XILINK cell
 * being a reference {@code <qref><ref><vc swcGuid=".."/><key typeID=".." oid=".."><elem>..</elem>...</key></ref></qref>}
 * whose elem values are the key parts of the object. The XML of one object is read with a GET of
 * /rep/read/ext or /dir/read/ext and the read parameters built by {@link #buildReadObjectParameters}.
 */
@Slf4j
@Component
public class ProSimpleQueryClient {

    /**
     * The repository path is also what the two-argument executeQuery always uses.
     */
    private static final String REPOSITORY_QUERY_PATH = "/rep/query/int";
    private static final String DIRECTORY_QUERY_PATH = "/dir/query/int";
    /**
     * readObject picks one of these by registry type.
     */
    private static final String REPOSITORY_READ_PATH = "/rep/read/ext";
    private static final String DIRECTORY_READ_PATH = "/dir/read/ext";

    /**
     * The %s is replaced by the object type id. Unlike the directory query, this one carries a
     * swcListDef element and asks for two more attributes, which become cells 5 and 6 read by
     * queryObjects.
     */
    private static final String REPOSITORY_OBJECTS_QUERY =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<qc intfacevers=\"2.0\" qcintfacevers=\"2.0\" genericout=\"true\" delmarkcarr=\"true\">"
            + "<swcListDef def=\"A\"/>"
            + "<objTypes><type id=\"%s\"/></objTypes>"
            + "<qcs/>"
            + "<result><attrib>RA_XILINK</attrib><attrib>OBJECTID</attrib><attrib>VERSIONID</attrib><attrib>MODIFYDATE</attrib>"
            + "<attrib>MODIFYUSER</attrib><attrib>RA_WORKSPACE_ID</attrib><attrib>WS_NAME</attrib></result>"
            + "</qc>";

    /**
     * Directory variant with five attributes only, so its rows have cells 0 to 4 and queryObjects
     * skips the SWC cells.
     */
    private static final String DIRECTORY_OBJECTS_QUERY =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<qc intfacevers=\"2.0\" qcintfacevers=\"2.0\" genericout=\"true\" delmarkcarr=\"true\">"
            + "<objTypes><type id=\"%s\"/></objTypes>"
            + "<qcs/>"
            + "<result><attrib>RA_XILINK</attrib><attrib>OBJECTID</attrib><attrib>VERSIONID</attrib><attrib>MODIFYDATE</attrib>"
            + "<attrib>MODIFYUSER</attrib></result>"
            + "</qc>";

    /**
     * All software component versions, each row with three cells: the SWC version id, its name
     * and the id of an underlying SWC version (empty or all zeros when it has none).
     */
    private static final String SWC_MAPPING_QUERY =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<qc intfacevers=\"2.0\" qcintfacevers=\"2.0\" genericout=\"true\" delmarkcarr=\"true\">"
            + "<swcListDef def=\"A\"/>"
            + "<objTypes><type id=\"workspace\"/></objTypes>"
            + "<qcs/>"
            + "<result><attrib>RA_WORKSPACE_ID</attrib><attrib>WS_NAME</attrib><attrib>BASIS_WS_ID</attrib></result>"
            + "</qc>";

    /**
     * The only fields are injected collaborators; each request gets its own client from the
     * factory.
     */
    private final HttpClientsFactory httpClientsFactory;
    private final TlsSocketStrategy tlsSocketStrategy;

    public ProSimpleQueryClient(
        @Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory httpClientsFactory,
        TlsSocketStrategy tlsSocketStrategy
    ) {
        this.httpClientsFactory = httpClientsFactory;
        this.tlsSocketStrategy = tlsSocketStrategy;
    }

    /**
     * Reads every SWC version with its underlying SWC versions, expanded transitively.
     */
    public SwcMappingObjectDto querySwcMapping(ConnectionProperties connectionProperties) {
        log.debug("#querySwcMapping(ConnectionProperties connectionProperties): {}", connectionProperties);
        // Always posts to the repository query path; a reply other than 200, or a body that cannot
        // be parsed, throws ProApiException before the DTO is built.
        Document resultDocument = executeQuery(connectionProperties, SWC_MAPPING_QUERY);
        return SimpleQueryRequestUtils.buildSwcMappingObjectDtoFromDocument(resultDocument);
    }

    /**
     * All objects of one repository or directory type (rows of the query result, see the class
     * comment); a type without a query type id gives no rows.
     */
    public List<SimpleQueryResultRow> queryObjects(ConnectionProperties connectionProperties, TrackedObjectType objectType) {
        log.debug("#queryObjects(ConnectionProperties connectionProperties, TrackedObjectType objectType): {}, {}", connectionProperties, objectType);
        String xiTypeId = SimpleQueryRequestUtils.getXiTypeIdByObjectType(objectType);
        List<SimpleQueryResultRow> rows = new ArrayList<>();
        // A type with no query type id is answered with an empty list, without any HTTP call.
        if (xiTypeId == null) {
            return rows;
        }
        // The registry type picks both the path and the query template, so the cell layout read
        // below depends on it.
        boolean repository = RegistryType.REPOSITORY.equals(objectType.registryType());
        Document resultDocument = executeQuery(
            connectionProperties,
            repository ? REPOSITORY_QUERY_PATH : DIRECTORY_QUERY_PATH,
            String.format(repository ? REPOSITORY_OBJECTS_QUERY : DIRECTORY_OBJECTS_QUERY, xiTypeId)
        );
        // Each r element of the result matrix is one object, and its child elements are the cells
        // in attribute order.
        for (Element row : SimpleQueryRequestUtils.selectElem(resultDocument, "/queryResult/matrix/r")) {
            List<Element> cells = row.elements();
            // Takes qref/ref from the first cell, or null when there are no cells or no qref.
            Element ref = cells.isEmpty() ? null : cells.get(0).element("qref") == null ? null : cells.get(0).element("qref").element("ref");
            // Rows without a reference key cannot become a result row and are skipped instead of
            // failing the whole query.
            if (ref == null || ref.element("key") == null) {
                continue;
            }
            SimpleQueryResultRow resultRow = SimpleQueryResultRow.fromReference(ref);
            resultRow.setObjectType(objectType);
            // The OBJECTID cell wins when present; a missing or blank cell keeps the value that
            // fromReference set.
            resultRow.setObjectId(cellValue(cells, 1, resultRow.getObjectId()));
            resultRow.setVersionId(cellValue(cells, 2, null));
            String modifyDate = cellValue(cells, 3, null);
            // The cell holds epoch milliseconds, so 1000 gives a Date one second after the epoch;
            // a non-numeric value throws NumberFormatException, which is not wrapped.
            resultRow.setModifyDate(modifyDate == null ? null : new java.util.Date(Long.parseLong(modifyDate.trim())));
            resultRow.setModifyUser(cellValue(cells, 4, null));
            // Only repository rows have cells 5 and 6; directory rows keep whatever fromReference
            // set for the SWC fields.
            if (repository) {
                resultRow.setSwcId(cellValue(cells, 5, resultRow.getSwcId()));
                resultRow.setSwcName(cellValue(cells, 6, resultRow.getSwcName()));
            }
            rows.add(resultRow);
        }
        return rows;
    }

    /**
     * The XML of one object, read with the parameters of {@link #buildReadObjectParameters}.
     */
    public byte[] readObject(ConnectionProperties connectionProperties, RegistryType registryType, String readObjectParameters) {
        log.debug("#readObject(ConnectionProperties connectionProperties, RegistryType registryType, String readObjectParameters): {}, {}, {}",
            connectionProperties, registryType, readObjectParameters);
        // Any registry type other than REPOSITORY, including null, reads from the directory.
        String path = RegistryType.REPOSITORY.equals(registryType) ? REPOSITORY_READ_PATH : DIRECTORY_READ_PATH;
        HttpClient httpClient = httpClientsFactory.createHttpClient(tlsSocketStrategy);
        try {
            // The parameters are appended as given, so they must already be URL-encoded, as
            // buildReadObjectParameters does.
            URI uri = new URI(buildBaseUri(connectionProperties, path).toString() + "?" + readObjectParameters);
            HttpGet httpGet = new HttpGet(uri);
            addBasicAuthorization(httpGet, connectionProperties);
            return httpClient.execute(httpGet, httpResponse -> {
                // The body is read before the status check, so an error reply can be quoted in the
                // exception; a missing body is quoted as empty text.
                byte[] content = EntityUtils.toByteArray(httpResponse.getEntity());
                if (httpResponse.getCode() != HttpStatus.SC_OK) {
                    throw new ProApiException(String.format("Reading object failed. Code: %d, Response: %s", httpResponse.getCode(),
                        new String(content == null ? new byte[0] : content, StandardCharsets.UTF_8)));
                }
                return content;
            });
        } catch (URISyntaxException | IOException ex) {
            throw new ProApiException("Error occurred while reading object: " + ex.getMessage(), ex);
        } finally {
            // The client is closed on every path, because each call creates its own.
            HttpClientUtils.closeQuietly(httpClient);
        }
    }

    /**
     * Query string of the read interface for an object: its type, its key parts joined by '|' and,
     * for repository objects, its SWC version.
     */
    public static String buildReadObjectParameters(TrackedObjectType objectType, List<String> keyParts, String swcId) {
        // Example: key parts [Name, urn:ns] join to Name|urn:ns and are encoded to
        // Name%7Curn%3Ans; the type id is encoded the same way.
        StringBuilder parameters = new StringBuilder("method=PLAIN&TYPE=")
            .append(encode(SimpleQueryRequestUtils.getXiTypeIdByObjectType(objectType)))
            .append("&KEY=").append(encode(String.join("|", keyParts)));
        // Only repository objects get the SWC version parameters; directory reads send the type
        // and key only.
        if (RegistryType.REPOSITORY.equals(objectType.registryType())) {
            parameters.append("&VC=SWC&SWCGUID=").append(encode(swcId)).append("&SP=-1");
        }
        return parameters.toString();
    }

    /**
     * Null becomes an empty value instead of throwing, so a missing type id or SWC id yields an
     * empty parameter.
     */
    private static String encode(String value) {
        return java.net.URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    /**
     * Example: with five cells, index 5 returns the default; a cell " 12 " gives "12", and a blank
     * cell gives the default.
     */
    private static String cellValue(List<Element> cells, int index, String defaultValue) {
        if (cells.size() <= index) {
            return defaultValue;
        }
        String value = cells.get(index).getStringValue();
        return value == null || value.isBlank() ? defaultValue : value.trim();
    }

    private Document executeQuery(ConnectionProperties connectionProperties, String query) {
        // Always uses the repository path; directory queries go through the three-argument form.
        return executeQuery(connectionProperties, REPOSITORY_QUERY_PATH, query);
    }

    private Document executeQuery(ConnectionProperties connectionProperties, String path, String query) {
        HttpClient httpClient = httpClientsFactory.createHttpClient(tlsSocketStrategy);
        try {
            // Adds container=any as the only query parameter.
            URI uri = new URIBuilder(buildBaseUri(connectionProperties, path))
                .addParameter("container", "any")
                .build();

            HttpPost httpPost = new HttpPost(uri);
            addBasicAuthorization(httpPost, connectionProperties);
            // Sent as UTF-8 text/xml, matching the encoding declared in the query templates.
            httpPost.setEntity(new StringEntity(query, ContentType.TEXT_XML.withCharset(StandardCharsets.UTF_8)));

            // Only status 200 is accepted; any other code throws with the reply body in the
            // message.
            String response = httpClient.execute(httpPost, httpResponse -> {
                String content = EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
                if (httpResponse.getCode() != HttpStatus.SC_OK) {
                    throw new ProApiException(String.format("Repository query failed. Code: %d, Response: %s", httpResponse.getCode(), content));
                }
                return content;
            });
            // Parse errors from dom4j, like transport and URI errors, are wrapped in
            // ProApiException by the catch below.
            return DocumentHelper.parseText(response);
        } catch (URISyntaxException | IOException | DocumentException ex) {
            throw new ProApiException("Error occurred while querying the repository: " + ex.getMessage(), ex);
        } finally {
            HttpClientUtils.closeQuietly(httpClient);
        }
    }

    private static URI buildBaseUri(ConnectionProperties connectionProperties, String path) throws URISyntaxException {
        // The scheme is lowercased, so HTTPS and https work alike; a non-numeric port throws
        // NumberFormatException, which neither caller catches.
        return new URIBuilder()
            .setScheme(connectionProperties.getProtocol().toLowerCase())
            .setHost(connectionProperties.getHost())
            .setPort(Integer.parseInt(connectionProperties.getPort()))
            .setPath(path)
            .build();
    }

    private static void addBasicAuthorization(HttpUriRequestBase request, ConnectionProperties connectionProperties) {
        // User and password are joined as user:password, encoded as UTF-8 and then Base64 for the
        // Basic scheme; the header is added, not set.
        String userToken = connectionProperties.getUsername() + ":" + connectionProperties.getPassword();
        request.addHeader("Authorization", "Basic " + DatatypeConverter.printBase64Binary(userToken.getBytes(StandardCharsets.UTF_8)));
    }
}
