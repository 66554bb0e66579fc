/*
 * Builds archived-task search parameters from report request arguments, then runs them against the
 * task archive and maps the results into report rows, CSV/download content and per-state
 * summaries. Callers first build an ArchivedTaskSearchParameters with
 * buildFilteredTaskSearchParameters or buildQueryByArchivedDateParameters. They then pass it to a
 * stream method, which lazily converts each archive row map or task reader into a DTO. Most public
 * entry points check a report-view permission through the inherited checkPermission. Users who are
 * neither admins nor read-only admins get their searches restricted to the archive's references.
 * The status overview methods collapse per-state counts into DeploymentsStatusOverview objects.
 */
package com.torrotro.deployit.core.rest.api;

import ai.digital.deploy.core.common.security.permission.DeployitPermissions;
import ai.digital.deploy.tasker.common.TaskType;

import com.google.common.collect.Sets;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.core.rest.api.reports.ReportUtils;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.core.util.TaskFilterUtils;
import com.torrotro.deployit.core.util.TypeConversions;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.api.dto.ControlTaskReportLine;
import com.torrotro.deployit.engine.api.dto.DeploymentTaskReportLine;
import com.torrotro.deployit.engine.api.dto.Ordering;
import com.torrotro.deployit.engine.api.dto.Paging;
import com.torrotro.deployit.engine.api.dto.report.AppEnvStatusReport;
import com.torrotro.deployit.engine.api.dto.report.DeploymentsStatusOverview;
import com.torrotro.deployit.engine.api.execution.FetchMode;
import com.torrotro.deployit.engine.api.execution.TaskKind;
import com.torrotro.deployit.engine.api.execution.TaskWithBlock;
import com.torrotro.deployit.report.audit.AuditPermissionRoleRow;
import com.torrotro.deployit.report.audit.AuditPreviewReport;
import com.torrotro.deployit.report.audit.AuditReportRepository;
import com.torrotro.deployit.report.audit.RolePrincipalPermissionRow;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.deployit.security.permission.PermissionHelper;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.deployit.task.ArchivedTaskSearchParameters;
import com.torrotro.deployit.task.FilterType;
import com.torrotro.deployit.task.archive.AppEnvPair;
import com.torrotro.deployit.task.archive.AppEnvStatusReportLine;
import com.torrotro.deployit.task.archive.ArchivedTask;
import com.torrotro.deployit.task.archive.ControlTask;
import com.torrotro.deployit.task.archive.DeploymentResult;
import com.torrotro.deployit.task.archive.DeploymentTask;
import com.torrotro.deployit.task.archive.StatusOverviewDataReportLine;
import com.torrotro.deployit.task.archive.StatusOverviewReportLine;
import com.torrotro.deployit.task.archive.TaskArchive;
import com.torrotro.deployit.task.archive.TaskReader;
import com.torrotro.deployit.task.archive.sql.CachingTaskReader;
import com.torrotro.deployit.task.archive.sql.schema.ArchivedControlTasks;
import com.torrotro.deployit.task.archive.sql.schema.ArchivedDeploymentTasks;
import com.torrotro.deployit.task.archive.sql.schema.ArchivedTasks;
import com.torrotro.deployit.task.archive.sql.schema.ArchivedTasksShared;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReportGenerator extends AbstractSecuredResource {

    /**
     * Identity function that only upcasts, so it compiles because ArchivedTask is a TaskWithBlock;
     * queryByArchivedDate uses it to turn a stream of archived tasks into a stream of
     * TaskWithBlock.
     */
    private static final Function<ArchivedTask, TaskWithBlock> castToTaskWithBlock =  input -> input;

    private final TaskArchive taskArchive;

    private final AuditReportRepository sqlAuditReportRepository;

    private final RoleService roleService;

    @Autowired
    public ReportGenerator(final TaskArchive taskArchive, AuditReportRepository sqlAuditReportRepository, RoleService roleService) {
        this.taskArchive = taskArchive;
        this.sqlAuditReportRepository = sqlAuditReportRepository;
        this.roleService = roleService;
    }

    /**
     * Whitelist of sort fields for deployment task reports, passed as allowedSortFields;
     * buildTaskSearchParameters validates every requested Ordering against it before any ordering
     * is applied.
     */
    public static final Set<String> DEPLOYMENT_ALLOWED_SORT_FIELDS = new HashSet<>(Arrays.asList(
        "id",
        "failures",
        "owner",
        "state",
        "startDate",
        "completionDate",
        "application",
        "environment_id",
        "taskType",
        "worker_name"));

    /**
     * Control-task counterpart of the deployment whitelist: it shares the generic fields but
     * allows description, controlTaskTargetCI and taskName in place of application, environment_id
     * and taskType.
     */
    public static final Set<String> CONTROL_ALLOWED_SORT_FIELDS = new HashSet<>(Arrays.asList(
        "id",
        "failures",
        "owner",
        "state",
        "startDate",
        "completionDate",
        "description",
        "controlTaskTargetCI",
        "taskName",
        "worker_name"));

    /**
     * Every task type produced from the request's type filter must belong to this set, or
     * validateTaskTypesFilter rejects the filter.
     */
    public static final EnumSet<TaskType> ALLOWED_TASK_TYPE_FILTER_VALUES = EnumSet.of(
        TaskType.INITIAL,
        TaskType.UPGRADE,
        TaskType.UNDEPLOY,
        TaskType.ROLLBACK,
        TaskType.INSPECTION,
        TaskType.CONTROL);

    /**
     * Builds the paged, ordered base parameters first and then layers on the date range, success
     * flag, fetch mode, id, worker and optional filters. begin and end must be non-null, and users
     * and taskStates must be non-null lists because isEmpty is called on them. filterType is
     * matched case-insensitively, so "application" selects FilterType.APPLICATION. A name with no
     * matching constant makes valueOf throw IllegalArgumentException, and NONE adds no
     * configuration item filter.
     */
    public ArchivedTaskSearchParameters buildFilteredTaskSearchParameters(Date begin, Date end, Paging paging, List<Ordering> order, String filterType, List<String> users, List<String> taskStates, List<String> taskTypes, FetchMode fetchMode, String taskId, List<ConfigurationItemId> configurationItemIds, Set<String> allowedSortFields, boolean onlySuccessful, String workerName) {
        Checks.checkNotNull(begin, "begin");
        Checks.checkNotNull(end, "end");

        // Starting from an empty EnumSet and adding the helper's result gives an EnumSet whatever
        // collection type the helper returns, which the validation and thatAreOfType calls take.
        EnumSet<TaskType> types = EnumSet.noneOf(TaskType.class);
        types.addAll(TaskFilterUtils.buildTaskTypesFilter(taskTypes, onlySuccessful));
        TaskFilterUtils.validateTaskTypesFilter(types, ALLOWED_TASK_TYPE_FILTER_VALUES);

        ArchivedTaskSearchParameters searchParameters = this.buildTaskSearchParameters(paging, order, types, allowedSortFields);

        searchParameters.createdBetween(begin.asDateTime(), end.asDateTime());
        searchParameters.forSuccessfulOnly(onlySuccessful);
        searchParameters.withFetchMode(fetchMode);
        searchParameters.withUniqueId(taskId);
        searchParameters.withWorkerName(workerName);

        if (filterType != null) {
            FilterType filter = FilterType.valueOf(filterType.toUpperCase());
            if (filter != FilterType.NONE) {
                searchParameters.forFilterType(filter, configurationItemIds);
            }
        }

        if (!users.isEmpty()) {
            searchParameters.forUsers(Sets.newHashSet(users));
        }

        if (!taskStates.isEmpty()) {
            searchParameters.withTaskStates(taskStates);
        }

        if (shouldApplyReadPermission()) {
            searchParameters.applySecurityParameters(taskArchive.getReferences());
        }

        return searchParameters;
    }

    /**
     * True only when the current user is neither an admin nor a read-only admin; in that case
     * searches are limited using the archive's references.
     */
    private boolean shouldApplyReadPermission(){
        return !PermissionHelper.isCurrentUserAdmin() && !roleService.isReadOnlyAdmin();
    }

    /**
     * Validates paging and every ordering up front, so an unknown sort field fails before any
     * parameters are built. Orderings are applied in list order, making the first one the primary
     * sort. The page is set last.
     */
    public ArchivedTaskSearchParameters buildTaskSearchParameters(Paging paging, List<Ordering> order, EnumSet<TaskType> taskTypes, Set<String> allowedSortFields) {
        paging.validate();
        for(Ordering ordering : order) {
            ordering.validate(allowedSortFields);
        }
        ArchivedTaskSearchParameters searchParameters = new ArchivedTaskSearchParameters();

        searchParameters.thatAreOfType(taskTypes);

        // With no requested ordering the results default to startDate with ascending false, i.e.
        // newest tasks first.
        if(order.isEmpty()) {
            searchParameters.orderBy("startDate", false);
        } else {
            for(Ordering ordering : order) {
                searchParameters.orderBy(ordering.field(), ordering.isAscending());
            }
        }

        if (shouldApplyReadPermission()) {
            searchParameters.applySecurityParameters(taskArchive.getReferences());
        }

        searchParameters.showPage(paging.page(), paging.resultsPerPage());
        return searchParameters;
    }

    /**
     * Requires the report-view permission. Each row map is converted to a deployment report line
     * only as the returned stream is consumed.
     */
    public Stream<DeploymentTaskReportLine> streamTaskReport(ArchivedTaskSearchParameters searchParameters) {
        checkPermission(DeployitPermissions.REPORT_VIEW());
        return taskArchive.searchForMaps(searchParameters, true).map(this::asDeploymentTaskReportLine );
    }

    /**
     * Same flow as the deployment report, but it checks PlatformPermissions.REPORT_VIEW and maps
     * rows into control task lines.
     */
    public Stream<ControlTaskReportLine> streamControlTasksReport(ArchivedTaskSearchParameters searchParameters) {
        checkPermission(PlatformPermissions.REPORT_VIEW);
        return taskArchive.searchForMaps(searchParameters, true).map(this::asControlTaskReportLine );
    }

    /**
     * Returns whatever grouping of archived environments by id the archive provides, after the
     * report-view check; getApplications does the same for applications.
     */
    public Map<Integer, List<String>> getEnvironments() {
        checkPermission(DeployitPermissions.REPORT_VIEW());
        return taskArchive.getAllArchivedEnvironmentsWithIds();
    }

    public Map<Integer, List<String>> getApplications() {
        checkPermission(DeployitPermissions.REPORT_VIEW());
        return taskArchive.getAllArchivedApplicationsWithIds();
    }


    /**
     * Reads one archive row map into a deployment report line by casting each column value to its
     * expected type. The environment column must be non-null, because substring is called on it.
     * The task type column must name a TaskType constant, or valueOf throws.
     */
    private DeploymentTaskReportLine asDeploymentTaskReportLine (Map<String, Object> map) {
        DeploymentTaskReportLine line = new DeploymentTaskReportLine();
        line.setTaskId((String) map.get(ArchivedTasksShared.task_id().name()));
        line.setStartDate((DateTime) map.get(ArchivedTasksShared.start_date().name()));
        line.setCompletionDate((DateTime) map.get(ArchivedDeploymentTasks.end_date().name()));
        line.setStatus((String) map.get(ArchivedDeploymentTasks.status().name()));
        // The raw type name is converted to a display label; INSPECTION and CONTROL rows get
        // "Unknown" here.
        line.setTaskType(transformTaskType(TaskType.valueOf((String) map.get(ArchivedDeploymentTasks.task_type().name()))));
        line.setUser((String) map.get(ArchivedDeploymentTasks.owner().name()));
        String environment = (String) map.get(ArchivedDeploymentTasks.environment().name());
        // Keeps the text after the last slash, so "Environments/dev/Env1" becomes "Env1"; with no
        // slash lastIndexOf gives -1 and the whole string is kept.
        line.setEnvironment(environment.substring(environment.lastIndexOf('/') + 1));
        line.setEnvironmentId(environment);
        // Drops everything up to the first slash, so "Environments/dev/Env1" becomes "dev/Env1".
        line.setEnvironmentIdWithoutRoot(environment.substring(environment.indexOf('/') + 1));
        line.setDeploymentPackage((String) map.get(ArchivedDeploymentTasks.packages().name()));
        // The rolled_back value is normalised through enforceBoolean rather than cast, unlike the
        // other columns.
        line.setRolledBack(TypeConversions.enforceBoolean(map.get(ArchivedDeploymentTasks.rolled_back().name())));
        // Task details are only present in some result rows
        if (map.containsKey(ArchivedTasks.task_details().name())){
            // The task details text is parsed with a CachingTaskReader, and only the block without
            // steps is kept on the line.
            TaskReader reader = new CachingTaskReader(new StringReader((String) map.get(ArchivedTasks.task_details().name())));
            line.setBlock(reader.withoutSteps().getBlock());
        }
        line.setWorkerName((String) map.get(ArchivedTasks.worker_name().name()));
        return line;
    }

    /**
     * Control-task counterpart of asDeploymentTaskReportLine: it copies columns straight across
     * without path trimming, and it parses the block only when task_details is present.
     */
    private ControlTaskReportLine asControlTaskReportLine(Map<String, Object> map) {
        ControlTaskReportLine line = new ControlTaskReportLine();
        line.setTaskId((String) map.get(ArchivedControlTasks.task_id().name()));
        line.setStarted((DateTime) map.get(ArchivedControlTasks.start_date().name()));
        line.setFinished((DateTime) map.get(ArchivedControlTasks.end_date().name()));
        line.setState((String) map.get(ArchivedControlTasks.status().name()));
        line.setOwner((String) map.get(ArchivedControlTasks.owner().name()));
        line.setTaskName((String) map.get(ArchivedControlTasks.control_task_name().name()));
        line.setControlTaskTargetCI((String) map.get(ArchivedControlTasks.target_ci().name()));
        line.setDescription((String) map.get(ArchivedControlTasks.description().name()));
        if (map.containsKey(ArchivedTasks.task_details().name())){
            TaskReader reader = new CachingTaskReader(new StringReader((String) map.get(ArchivedTasks.task_details().name())));
            line.setBlock(reader.withoutSteps().getBlock());
        }
        line.setWorkerName((String) map.get(ArchivedTasks.worker_name().name()));
        return line;
    }


    /**
     * Returns the supplied default for a null date. buildQueryByArchivedDateParameters passes null
     * as the default, so an absent bound stays null.
     */
    public DateTime safeDateTime(Date date, DateTime defaultValue) {
        return date == null ? defaultValue : date.asDateTime();
    }

    /**
     * A missing begin becomes midnight on 1 January of year 1 and a missing end becomes the
     * current time. Both are printed with ReportUtils.DATE_FORMAT into "tasks-<begin>-<end>.csv".
     */
    public String buildControlTaskReportFileName(Date begin, Date end) {
        DateTime theBeginningOfTime = new DateTime(1, 1, 1, 0, 0, 0);
        DateTime beginDT = safeDateTime(begin, theBeginningOfTime);
        DateTime endDT = safeDateTime(end, new DateTime());
        return String.format("tasks-%s-%s.csv", ReportUtils.DATE_FORMAT.print(beginDT), ReportUtils.DATE_FORMAT.print(endDT));
    }

    /**
     * Maps a task type to its report label; UPGRADE is shown as "Update", and any type without its
     * own case falls to "Unknown".
     */
    private String transformTaskType(TaskType taskType) {
        switch (taskType) {
            case INITIAL:
                return "Initial";
            case UPGRADE:
                return "Update";
            case UNDEPLOY:
                return "Undeployment";
            case ROLLBACK:
                return "Rollback";
            default:
                return "Unknown";
        }
    }

    /**
     * After the permission check it loads the global role/principal rows and the per-folder rows
     * for the given folders. It hands both lists to ReportUtils, whose String result is returned
     * as-is.
     */
    public String generateAuditReport(List<String> folders, DownloadResource downloadResource) {
        checkPermission(DeployitPermissions.REPORT_VIEW());
        List<RolePrincipalPermissionRow> globalAuditReport = sqlAuditReportRepository.getGlobalAuditReport();
        List<AuditPermissionRoleRow> folderAuditReport = sqlAuditReportRepository.getAuditReport(folders);

        return ReportUtils.createAuditReport(downloadResource, globalAuditReport, folderAuditReport);
    }

    /**
     * Permission is checked before the argument checks. The bounds are converted by parsing each
     * Date's string form into a DateTime. The same range then feeds two archive queries, the
     * summary counts and the per-row data, which ReportUtils combines into the download.
     */
    public String generateDeploymentsDashboardReport(Date begin, Date end, DownloadResource downloadResource) {
        checkPermission(DeployitPermissions.REPORT_VIEW());
        checkBeginEndArgs(begin, end);

        DateTime beginDateTime = new DateTime(begin.toString());
        DateTime endDateTime = new DateTime(end.toString());

        Collection<StatusOverviewReportLine> dashboardReport = taskArchive.statusOverview(beginDateTime, endDateTime);
        Collection<StatusOverviewDataReportLine> deploymentReport = taskArchive.statusOverviewData(beginDateTime, endDateTime);

        return ReportUtils.createDeploymentsDashboardReport(beginDateTime, endDateTime, dashboardReport, deploymentReport, downloadResource);
    }

    public AuditPreviewReport previewAuditReport(List<String> folders, List<Ordering> order, Paging paging) {
        checkPermission(DeployitPermissions.REPORT_VIEW());
        return sqlAuditReportRepository.previewAuditReport(folders, order, paging);
    }

    /**
     * Validates the range, fetches per-state counts from the archive for it, and reduces them to
     * one overview object.
     */
    public DeploymentsStatusOverview buildStatusOverview(Date begin, Date end) {
        checkBeginEndArgs(begin, end);
        Collection<StatusOverviewReportLine> searchResult = taskArchive.statusOverview(begin.asDateTime(), end.asDateTime());
        return transformStatusOverviewReportLine(searchResult);
    }

    /**
     * Rejects a null date or a date with a null calendar, and a begin later than end. Equal begin
     * and end pass because the comparison allows zero.
     */
    private void checkBeginEndArgs(Date begin, Date end) {
        Checks.checkNotNull(begin, "begin");
        Checks.checkNotNull(begin.getCalendar(), "begin");
        Checks.checkNotNull(end, "end");
        Checks.checkNotNull(end.getCalendar(), "end");
        Checks.checkArgument(begin.getCalendar().getTime().compareTo(end.getCalendar().getTime()) <= 0, "Begin time must be before end time.");
    }

    /**
     * The five counts are passed in the constructor's positional order: success, failed, aborted,
     * rollback, total.
     */
    private DeploymentsStatusOverview transformStatusOverviewReportLine(Collection<StatusOverviewReportLine> searchResult) {
        return new DeploymentsStatusOverview(
                getStatusAmount(searchResult, DeploymentResult.SUCCESS),
                getStatusAmount(searchResult, DeploymentResult.FAILED),
                getStatusAmount(searchResult, DeploymentResult.ABORTED),
                getStatusAmount(searchResult, DeploymentResult.ROLLBACK),
                getStatusAmount(searchResult, DeploymentResult.TOTAL));
    }

    /**
     * Returns the amount of the first line whose executionState equals the status name, or 0 if
     * none matches. For lines (SUCCESS,3),(FAILED,1), asking for ABORTED gives 0. A second SUCCESS
     * line would be ignored.
     */
    private int getStatusAmount(Collection<StatusOverviewReportLine> searchResult, DeploymentResult status) {
        if (searchResult.isEmpty()) {
            return 0;
        } else {
            return searchResult.stream()
                    .filter(sr -> sr.executionState().equals(status.name()))
                    .map(StatusOverviewReportLine::amount)
                    .findFirst()
                    .orElse(0);
        }
    }

    /**
     * Unlike getStatusAmount, repeated lines for the same application, environment and state are
     * summed. For example, (app,env,SUCCESS,2) and (app,env,SUCCESS,3) give SUCCESS 5 for that
     * pair.
     */
    public List<AppEnvStatusReport> buildAppEnvStatusReport(Date begin, Date end) {
        checkBeginEndArgs(begin, end);
        Collection<AppEnvStatusReportLine> searchResult = taskArchive.appEnvStatus(begin.asDateTime(), end.asDateTime());

        List<AppEnvStatusReport> reportList = new ArrayList<>();
        // groupingBy builds a HashMap by default, so the resulting report list follows no
        // particular application or environment order.
        Map<AppEnvPair, Map<String, Integer>> searchResultGroupedByAppEnvDeployResult = searchResult.stream()
                .collect(Collectors.groupingBy(l -> new AppEnvPair(l.application(), l.environment()),
                        Collectors.groupingBy(AppEnvStatusReportLine::executionState,
                                Collectors.summingInt(AppEnvStatusReportLine::amount))));

        searchResultGroupedByAppEnvDeployResult.keySet().forEach(appEnvPair -> {
            Map<String, Integer> pairLines = searchResultGroupedByAppEnvDeployResult.get(appEnvPair);
            reportList.add(new AppEnvStatusReport(appEnvPair.application(), appEnvPair.environment(),
                                new DeploymentsStatusOverview(
                                                pairLines.getOrDefault(DeploymentResult.SUCCESS.name(), 0),
                                                pairLines.getOrDefault(DeploymentResult.FAILED.name(), 0),
                                                pairLines.getOrDefault(DeploymentResult.ABORTED.name(), 0),
                                                pairLines.getOrDefault(DeploymentResult.ROLLBACK.name(), 0),
                                                pairLines.getOrDefault(DeploymentResult.TOTAL.name(), 0))));
        });
        return reportList;
    }

    /**
     * At least one bound is required, and the missing one is passed as null for an open-ended
     * range. Only "DESC", in any letter case, sorts by archivedDate descending; null or any other
     * value sorts ascending. A taskType other than DEPLOYMENT or CONTROL_TASK, including null,
     * adds no type restriction.
     */
    public ArchivedTaskSearchParameters buildQueryByArchivedDateParameters(Date begin, Date end, String order, TaskKind taskType){
        Checks.checkTrue(begin != null || end != null, "Either begin date or end date is mandatory", "[begin, end]");
        ArchivedTaskSearchParameters searchParameters = new ArchivedTaskSearchParameters();
        searchParameters.setFilterByArchivedDate(true);
        searchParameters.inDateTimeRange(safeDateTime(begin, null), safeDateTime(end, null));

        boolean ascending = order == null || !order.equalsIgnoreCase("DESC");
        searchParameters.orderBy("archivedDate", ascending);

        if (taskType == TaskKind.DEPLOYMENT) {
            searchParameters.thatAreOfType(DeploymentTask.DEPLOYMENT_TASK_TYPES());
        } else if (taskType == TaskKind.CONTROL_TASK) {
            searchParameters.thatAreOfType(ControlTask.CONTROL_TASK_TYPES());
        }

        return searchParameters;

    }

    /**
     * Each task reader is trimmed according to fetchMode before being exposed as a TaskWithBlock.
     */
    public Stream<TaskWithBlock> queryByArchivedDate(ArchivedTaskSearchParameters searchParameters, FetchMode fetchMode) {
        return taskArchive.searchForTasks(searchParameters, true).map(taskReader -> {
            // FULL keeps blocks but drops steps; any other mode, including null (which
            // Objects.equals handles), drops blocks instead.
            if (Objects.equals(fetchMode, FetchMode.FULL))
                return taskReader.withoutSteps();
            return taskReader.withoutBlocks();
        }).map(castToTaskWithBlock);
    }
}
