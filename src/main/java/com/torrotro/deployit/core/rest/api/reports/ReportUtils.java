/*
 * Static helpers that turn report data into downloadable files under the current WorkdirHolder
 * directory. CSV reports are streamed through ReportToCsvMapper into a file. Audit and deployment
 * dashboards are built as Excel workbooks by separate utilities and saved under a timestamped
 * name. In both paths the finished file is registered with the DownloadResource and the returned
 * token is handed back, while a write failure calls delete on the WorkdirHolder entry and raises
 * IllegalStateException.
 */
package com.torrotro.deployit.core.rest.api.reports;

import ai.digital.deploy.sql.model.Report;
import ai.digital.deploy.sql.model.ReportLine;

import com.torrotro.deployit.ReleaseInfo;
import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.core.rest.api.DownloadResource;
import com.torrotro.deployit.core.rest.api.reports.mapper.ReportToCsvMapper;
import com.torrotro.deployit.core.rest.resteasy.WorkdirHolder;
import com.torrotro.deployit.report.audit.AuditPermissionRoleRow;
import com.torrotro.deployit.report.audit.RolePrincipalPermissionRow;
import com.torrotro.deployit.task.archive.StatusOverviewDataReportLine;
import com.torrotro.deployit.task.archive.StatusOverviewReportLine;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.poi.ss.usermodel.Workbook;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportUtils {
    private static final Logger log = LoggerFactory.getLogger(ReportUtils.class);

    public static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("yyyyMMdd");

    /**
     * Prints hours, minutes and seconds as zero-padded two-digit fields joined by colons; zero
     * fields are still printed, so an empty period gives 00:00:00.
     */
    static final PeriodFormatter HH_MM_SS = new PeriodFormatterBuilder()
            .minimumPrintedDigits(2).printZeroAlways()
            .appendHours()
            .appendSeparator(":")
            .appendMinutes()
            .appendSeparator(":")
            .appendSeconds().toFormatter();

    private ReportUtils() {
    }

    static String formatToHoursMinsSecs(long millis) {
        // Duration.toPeriod fills only precise time fields, so hours never roll into days and
        // leftover milliseconds go unprinted: 3723000 ms prints 01:02:03 and 90000000 ms prints
        // 25:00:00.
        Period period = new Duration(millis).toPeriod();
        return HH_MM_SS.print(period);
    }

    public static Stream<String> toCsv(Set<String> fields, Stream<ReportLine> report) {
        return new ReportToCsvMapper(report, fields).getCsv();
    }

    public static List<DateTime> getMonthsOfInterval(DateTime begin, DateTime end) {
        List<DateTime> result = new ArrayList<>();
        // The begin always gives an entry, because the isEqual test holds on the first pass even
        // when begin is not before end. Each later step adds one month while still before end: a
        // begin on the 15th and an end on the 10th two months later give the begin and the 15th of
        // the next month.
        for (DateTime current = begin; current.isBefore(end) || current.isEqual(begin); current = current.plusMonths(1)) {
            result.add(current);
        }
        // When only the begin fits but end falls in another month, end is added so that both
        // months appear, for example the 20th of one month and the 5th of the next.
        if (result.size() == 1 &&
                begin.getMonthOfYear() != end.getMonthOfYear())
            result.add(end);
        return result;
    }

    public static String createDownloadToken(DownloadResource downloadResource, Stream<ReportLine> reportLines, String fileName) {
        // A null field set makes the CSV header come from the first line's own keys.
        return createDownloadToken(downloadResource, null, reportLines, fileName);
    }

    public static String createDownloadToken(DownloadResource downloadResource, Set<String> firstRowFields, Stream<ReportLine> reportLines, String fileName) {
        try {
            File to = new File(WorkdirHolder.get().getPath(), fileName);
            // Each line is written in the platform default charset and ended by a newline; the
            // implicit header arrives joined to the first row, so it still lands on its own line.
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(to), Charset.defaultCharset()))) {
                // Nested resources close in reverse order, the CSV stream first and then the
                // writer, which flushes the file before register runs.
                try (Stream<String> csvLines = toCsv(firstRowFields, reportLines)) {
                    csvLines.forEachOrdered(line -> {
                        try {
                            writer.write(line);
                            writer.write('\n');
                        } catch (IOException io) {
                            // Writer failures inside the lambda are wrapped unchecked so that they
                            // escape forEachOrdered and reach the outer catch.
                            throw new RuntimeException(io);
                        }
                    });
                }
            }
            return downloadResource.register(to, "text/csv");
        } catch (Exception e) {
            log.error("Oops!", e);
            WorkdirHolder.get().delete();
            throw new IllegalStateException(e);
        }
    }

    public static String createDownloadToken(DownloadResource downloadResource, Report report, String fileName) {
        return createDownloadToken(downloadResource, report.getLines().stream(), fileName);
    }

    public static String createAuditReport(DownloadResource downloadResource, List<RolePrincipalPermissionRow> globalAuditReport, List<AuditPermissionRoleRow> folderAuditReport) {
        DateTimeFormatter auditDateFormat = DateTimeFormat.forPattern("yyyy-MM-dd_hhmmss");
        String serverName = ServerConfiguration.getInstance().getServerUrl();
        String deployVersion = ReleaseInfo.getReleaseInfo().getVersion();
        return createReportToken(AuditReportUtility.createAuditReport(globalAuditReport, folderAuditReport, serverName, deployVersion), downloadResource, auditDateFormat);
    }

    public static String createReportToken(Workbook workbook, DownloadResource downloadResource, DateTimeFormatter dateFormat) {
        // The file name is the current local time in the caller's pattern followed by " -
        // Deploy.xlsx".
        String fileName = String.format("%s - Deploy.xlsx", dateFormat.print(LocalDateTime.now()));
        File to = new File(WorkdirHolder.get().getPath(), fileName);
        // A write failure fails the report, as in createDownloadToken; nothing is registered.
        try (FileOutputStream fos = new FileOutputStream(to)) {
            workbook.write(fos);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            WorkdirHolder.get().delete();
            throw new IllegalStateException(e);
        }
        // Registration runs only after the stream is closed, so the token points at a complete
        // workbook.
        return downloadResource.register(to, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml");
    }

    public static String createDeploymentsDashboardReport(DateTime begin, DateTime end,
      Collection<StatusOverviewReportLine> dashboardReport, Collection<StatusOverviewDataReportLine> deploymentReport, DownloadResource downloadResource) {
        DateTimeFormatter reportDateFormat = DateTimeFormat.forPattern("yyyy-MM-dd_hhmmss");
        String serverName = ServerConfiguration.getInstance().getServerUrl();
        String deployVersion = ReleaseInfo.getReleaseInfo().getVersion();
        // Same pipeline as the audit report: DeploymentReportsUtility builds the workbook for the
        // begin-end window, then it is saved and registered.
        return createReportToken(DeploymentReportsUtility.createDeploymentsDashboardReport(begin, end, dashboardReport, deploymentReport, serverName, deployVersion), downloadResource, reportDateFormat);
    }
}
