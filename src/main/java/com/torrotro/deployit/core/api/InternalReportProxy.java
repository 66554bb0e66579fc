package com.torrotro.deployit.core.api;

import ai.digital.deploy.sql.model.Report;
import ai.digital.deploy.sql.model.ReportLine;

import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.api.dto.Ordering;
import com.torrotro.deployit.engine.api.dto.Paging;
import com.torrotro.deployit.engine.api.execution.StepBlockState;
import com.torrotro.deployit.engine.api.execution.TaskWithBlock;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.xml.bind.annotation.XmlElementWrapper;

import java.util.List;
import java.util.stream.Stream;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;
import static jakarta.ws.rs.core.MediaType.APPLICATION_XML;

/**
 * Both XML and JSON are accepted and produced; the endpoints that return String hand back their
 * body as the method's own content rather than as a bound object.
 */
@Path("/internal/reports")
@Consumes({APPLICATION_XML, APPLICATION_JSON})
@Produces({APPLICATION_XML, APPLICATION_JSON})
public interface InternalReportProxy {

    /**
     * This method will return a Report of the Deployements for a certain Environment, for a given date (or the most recent date available).
     *
     * @param environmentId Id of the environment
     * @param date          Date
     * @return Report object
     */
    @GET
    @Path("deployments")
    Report deploymentsForEnvironment(
            @QueryParam("parent") String environmentId,
            @QueryParam("date") Date date);

    /**
     * This method will return a json of Report of the Deployements for a certain Environment, for a given date (or the most recent date available).
     *
     * @param environmentId Id of the environment
     * @param date          Date
     * @return Report object json
     */
    @GET
    @Path("download/deployments")
    String downloadDeploymentsForEnvironment(
            @QueryParam("parent") String environmentId,
            @QueryParam("date") Date date);

    /**
     * This method retrieves TaskWithSteps object, for a certain task ID.
     *
     * @param taskId - the ID of the task.
     * @return a TaskWithSteps object, containing the task details and its list of completed Steps (as StepStates).
     */
    @GET
    @Path("task/{taskid}")
    @Deprecated
    TaskWithSteps getTask(@PathParam("taskid") String taskId);

    /**
     * This method retrieves TaskWithBlock object, for a certain task ID.
     *
     * @param taskId - the ID of the task.
     * @return a TaskWithBlock object, containing the task details and its execution block (as BlockStates).
     */
    @GET
    @Path("taskblock/{taskid}")
    TaskWithBlock getTaskWithBlock(@PathParam("taskid") String taskId);

    // Shares the taskid parameter with getTaskWithBlock but sits on its own path segment, so
    // neither path shadows the other.
    @GET
    @Path("taskblocksteps/{taskid}")
    TaskWithBlock getTaskWithBlockAndSteps(@PathParam("taskid") String taskId);

    // The task ID and block ID are both single path segments, so neither may contain a slash.
    @GET
    @Path("taskblock/{taskid}/block/{blockid}")
    StepBlockState getStepBlock(@PathParam("taskid") String taskId, @PathParam("blockid") String blockId);

    /**
     * This method will return a Report of the Deployments for "the last x weeks" (or the most recent date available).
     *
     * @param overridefromDate Date from
     * @param overrideToDate   Date until
     * @param paging           the data to configure the paging of the results.
     * @param orderings        the Ordering values to order by the result.
     * @return a Report object with range type and values set.
     */
    @POST
    @Path("tasks")
    @XmlElementWrapper(name = "report")
    Stream<ReportLine> getTaskReport(@QueryParam("begin") Date overridefromDate,
                                     @QueryParam("end") Date overrideToDate,
                                     @BeanParam Paging paging,
                                     @QueryParam("order") List<Ordering> orderings,
                                     @QueryParam("filterType") String filterType,
                                     @QueryParam("users") List<String> lastUsers,
                                     @QueryParam("states") List<String> states,
                                     @QueryParam("taskId") String taskId,
                                     @QueryParam("onlySuccessful") boolean onlySuccessful,
                                     @QueryParam("worker") String worker,
                                     List<ConfigurationItemId> environmentIds);

    /**
     * This method will return a Report json of the Deployments for "the last x weeks" (or the most recent date available).
     *
     * @param overridefromDate Date from
     * @param overrideToDate   Date until
     * @return a Report object json with range type and values set.
     */
    @POST
    @Path("download/tasks")
    String downloadTaskReport(@QueryParam("begin") Date overridefromDate,
                              @QueryParam("end") Date overrideToDate,
                              @QueryParam("filterType") String filterType,
                              @QueryParam("users") List<String> lastUsers,
                              @QueryParam("states") List<String> states,
                              @QueryParam("taskId") String taskId,
                              @QueryParam("onlySuccessful") boolean onlySuccessful,
                              @QueryParam("worker") String worker,
                              List<ConfigurationItemId> environmentIds);

    /**
     * This method will return the Deployments state breakdown report of the Deployments for "the last x weeks" (or the most recent date available).
     *
     * @param filterType           the filterType values to order by the result.
     * @param overrideFromDate     Date from
     * @param overrideToDate       Date until
     * @param environmentIds       the List of environmentId's passed for filtering the environment for the report.
     * @return a Report object with range type and values set.
     */
    @POST
    @Path("deploymentsstatebreakdown")
    Report deploymentsStateBreakdown(@QueryParam("filterType") String filterType,
                                     @QueryParam("begin") Date overrideFromDate,
                                     @QueryParam("end") Date overrideToDate,
                                     List<ConfigurationItemId> environmentIds);

    /**
     * This method will return the Json of Deployments state breakdown report of the Deployments for "the last x weeks" (or the most recent date available).
     *
     * @param filterType           the filterType values to order by the result.
     * @param overrideFromDate     Date from
     * @param overrideToDate       Date until
     * @param environmentIds       the List of environmentId's passed for filtering the environment for the report.
     * @return a Report object json with range type and pseudo array.
     */
    @POST
    @Path("download/deploymentsstatebreakdown")
    String downloadDeploymentsStateBreakdown(@QueryParam("filterType") String filterType,
                                             @QueryParam("begin") Date overrideFromDate,
                                             @QueryParam("end") Date overrideToDate,
                                             List<ConfigurationItemId> environmentIds);

    /**
     * This method will return the Deployments key indicator report of the Deployments for "the last x weeks" (or the most recent date available).
     *
     * @param overrideFromDate     Date from
     * @param overrideToDate       Date until
     * @param filterType           the filterType values to order by the result.
     * @param environmentIds       the List of environmentId's passed for filtering the environment for the report.
     * @return a Report object.
     */
    @POST
    @Path("deploymentskeyindicator")
    Report deploymentsKeyIndicator(@QueryParam("begin") Date overrideFromDate,
                                   @QueryParam("end") Date overrideToDate,
                                   @QueryParam("filterType") String filterType,
                                   List<ConfigurationItemId> environmentIds);

    /**
     * This method will return the Json of Deployments key indicator report of the Deployments for "the last x weeks" (or the most recent date available).
     *
     * @param filterType           the filterType values to order by the result.
     * @param overrideFromDate     Date from
     * @param overrideToDate       Date until
     * @param environmentIds       the List of environmentId's passed for filtering the environment for the report.
     * @return a Report object json with range type and pseudo array.
     */
    @POST
    @Path("download/deploymentskeyindicator")
    String downloadDeploymentsKeyIndicator(@QueryParam("filterType") String filterType,
                                           @QueryParam("begin") Date overrideFromDate,
                                           @QueryParam("end") Date overrideToDate,
                                           List<ConfigurationItemId> environmentIds);

    /**
     * This method will return a Report of the Controltasks for "the last x weeks" (or the most recent date available).
     *
     * @param fromDate  Date from
     * @param toDate    Date until
     * @param paging    the data to configure the paging of the results.
     * @param orderings the Ordering values to order by the result.
     * @return a Report object with range type and values set.
     */
    @GET
    @Path("controltasks")
    @XmlElementWrapper(name = "report")
    Stream<ReportLine> getControlTasksReport(@QueryParam("begin") Date fromDate,
                                             @QueryParam("end") Date toDate, @BeanParam Paging paging, @QueryParam("order") List<Ordering> orderings);

    /**
     * This method will return a Json of Report of the Controltasks for "the last x weeks" (or the most recent date available).
     *
     * @param fromDate Date from
     * @param toDate   Date until
     * @return a Report object json with range type and values set.
     */
    @GET
    @Path("download/controltasks")
    String downloadControlTasksReport(@QueryParam("begin") Date fromDate,
                                      @QueryParam("end") Date toDate);

    /**
     * This method will return the Deployments key indicator aggregated by filter type report of the Deployments for "the last x weeks" (or the most recent date available).
     *
     * @param filterType           the filterType values to order by the result.
     * @param overrideFromDate     Date from
     * @param overrideToDate       Date until
     * @param environmentIds       the List of environmentId's passed for filtering the environment for the report.
     * @return a Report object with range type and values set.
     */
    @POST
    @Path("deploymentskeyindicatoraggregatedbyfiltertype")
    Report deploymentsKeyIndicatorAggregatedByFilterType(@QueryParam("filterType") String filterType,
                                                         @QueryParam("begin") Date overrideFromDate,
                                                         @QueryParam("end") Date overrideToDate,
                                                         List<ConfigurationItemId> environmentIds);

    /**
     * This method will return the Deployment key indicator aggregated by filter type report json of the Deployments.
     *
     * @param filterType           the filterType values to order by the result.
     * @param overrideFromDate     Date from
     * @param overrideToDate       Date until
     * @param environmentIds       the List of environmentId's passed for filtering the environment for the report.
     * @return a Report object json with range type and data key structure.
     */
    @POST
    @Path("download/deploymentskeyindicatoraggregatedbyfiltertype")
    String downloadDeploymentsKeyIndicatorAggregatedByFilterType(@QueryParam("filterType") String filterType,
                                                                 @QueryParam("begin") Date overrideFromDate,
                                                                 @QueryParam("end") Date overrideToDate,
                                                                 List<ConfigurationItemId> environmentIds);

    // Report data for one dashboard widget named by widgetType, limited by the begin and end query
    // dates.
    @GET
    @Path("widgetdata")
    Report getDashboardWidgetReport(@QueryParam("widgetType") String widgetType, @QueryParam("begin") Date fromDate,
                                    @QueryParam("end") Date toDate);

    /**
     * Returns the list of environment for filtering purpose.
     *
     * @return a list of environment IDs.
     */
    @GET
    @Path("environments")
    List<ConfigurationItemId> listEnvironments();

    // Unlike the other download endpoints this one takes only a date range, with no filter type or
    // environment list.
    @GET
    @Path("download/deploymentsDashboard")
    String generateDeploymentsDashboardReport(@QueryParam("begin") Date overrideFromDate,
                                              @QueryParam("end") Date overrideToDate);
}
