/*
 * Serves the CPI message statistics endpoints under /api/cpi-message-statistics: a statistics
 * overview, a CSV download, timestamp filters per agent, and reading, enabling or creating an
 * agent's statistics config. Each handler logs the request, sets batchMode to false and hands the
 * work to MplStatisticsService. All handlers except config creation first resolve the caller's
 * organization id through UserSearchService. JSON results and success messages are wrapped in
 * ResponseDto, while the CSV endpoint writes straight to the servlet response.
 */
package com.garravan.irt.cpimessagestatistics.rest;

import com.garravan.irt.cpimessagestatistics.dto.MplStatisticsConfigReqDto;
import com.garravan.irt.cpimessagestatistics.dto.MplStatisticsRequestDto;
import com.garravan.irt.cpimessagestatistics.service.MplStatisticsService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static java.lang.String.format;

@Slf4j
@RequiredArgsConstructor
@RestController
@RequestMapping("/api/cpi-message-statistics")
public class MplStatisticsController {

    /**
     * Both services are injected through the constructor that Lombok generates for the final
     * fields.
     */
    private final MplStatisticsService mplStatisticsService;
    private final UserSearchService userSearchService;

    /**
     * Returns the overview built by the service in the data part of a ResponseDto.
     */
    @PostMapping
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto createCpiReportOverview(@RequestBody MplStatisticsRequestDto mplStatisticsRequestDto) {
        log.info("POST /api/cpi-message-statistics {}", mplStatisticsRequestDto);
        boolean batchMode = false;
        // The organization id is looked up for each request from the current user rather than
        // taken from the request body.
        String organizationId = userSearchService.retrieveOrganizationId();
        return ResponseDto.create().data(mplStatisticsService.createMessageProcessingLogsStatisticsOverview(mplStatisticsRequestDto, organizationId, batchMode));
    }

    @PostMapping("/csv-creation")
    @ResponseStatus(HttpStatus.OK)
    public void createCsvReport(
        HttpServletResponse httpServletResponse,
        @RequestBody MplStatisticsRequestDto mplStatisticsRequestDto
    ) throws IOException {
        log.info("POST /api/cpi-message-statistics/csv-creation {}", mplStatisticsRequestDto);
        boolean batchMode = false;
        String organizationId = userSearchService.retrieveOrganizationId();
        // The content type and the attachment header must be set before anything is written,
        // because once the response is committed its headers can no longer change.
        httpServletResponse.setContentType("text/csv");
        httpServletResponse.setHeader("Content-disposition", format("attachment; filename=%s", mplStatisticsService.createCsvFileName()));

        // The report returned by the service goes straight into the servlet output stream instead
        // of being wrapped in a ResponseDto.
        IOUtils.write(
            mplStatisticsService.createCsvReport(mplStatisticsRequestDto, organizationId, batchMode),
            httpServletResponse.getOutputStream()
        );

        // getOutputStream returns the same stream used above, and flushing it pushes any buffered
        // CSV content to the client.
        OutputStream outputStream = httpServletResponse.getOutputStream();
        outputStream.flush();
    }

    /**
     * runtimeLocationId is optional; when it is absent, null is passed on to the service.
     */
    @GetMapping("/filter/agents/{agentId}")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTimestampsFilter(@PathVariable String agentId, @RequestParam(required = false) String runtimeLocationId) {
        // The query-string placeholder is appended only when runtimeLocationId is present. For
        // example, agent a1 with location r1 logs .../agents/a1?runtimeLocationId=r1, and with no
        // location the unused null argument is ignored by the logger.
        log.info("GET /api/cpi-message-statistics/filter/agents/{}" + (runtimeLocationId != null ? "?runtimeLocationId={}" : ""), agentId, runtimeLocationId);
        boolean batchMode = false;
        String organizationId = userSearchService.retrieveOrganizationId();
        return ResponseDto.create().data(mplStatisticsService.getTimestampsFilter(agentId, runtimeLocationId, organizationId, batchMode));
    }

    @GetMapping("/mpl-stats-config/{agentId}")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getMplStatisticsConfig(@PathVariable String agentId) {
        log.info("GET /api/cpi-message-statistics/mpl-statistics-config/{}", agentId);
        boolean batchMode = false;
        String organizationId = userSearchService.retrieveOrganizationId();
        return ResponseDto.create().data(mplStatisticsService.getMplStatisticsConfig(agentId, organizationId, batchMode));
    }

    @PutMapping("/mpl-stats-config/{agentId}")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto updateEnabledStatisticsConfig(@PathVariable String agentId, @RequestBody MplStatisticsConfigReqDto mplStatisticsConfigReqDto) {
        log.info("PUT /api/cpi-message-statistics/mpl-statistics-config/{} Request body: {}", agentId, mplStatisticsConfigReqDto);
        boolean batchMode = false;
        String organizationId = userSearchService.retrieveOrganizationId();
        // Only the enabled flag is read from the request body. The success message is returned
        // only if the service call completes without throwing.
        mplStatisticsService.updateEnabledStatisticsConfig(mplStatisticsConfigReqDto.isEnabled(), agentId, organizationId, batchMode);
        return ResponseDto.create().message(format("mpl statistics config successfully updated for agent %s", agentId));
    }

    @PostMapping("/mpl-stats-config/{agentId}")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto createMplStatisticsConfig(@PathVariable String agentId) {
        log.info("POST /api/cpi-message-statistics/mpl-statistics-config/{}", agentId);
        boolean batchMode = false;
        // No organization id is resolved here, so the service receives only the agent id and the
        // batch flag.
        mplStatisticsService.createStatisticsConfig(agentId, batchMode);
        return ResponseDto.create().message(format("mpl statistics config successfully created for agent %s", agentId));
    }
}
