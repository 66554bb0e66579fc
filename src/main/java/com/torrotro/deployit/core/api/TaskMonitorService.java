package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.api.dto.Ordering;
import com.torrotro.deployit.engine.api.dto.Paging;
import com.torrotro.deployit.engine.api.execution.FetchMode;
import com.torrotro.deployit.engine.api.execution.TaskSet;
import com.torrotro.deployit.engine.api.execution.TaskWithBlock;
import com.torrotro.xlplatform.documentation.PublicApi;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.List;
import java.util.stream.Stream;

/**
 * Both endpoints are POST so that the ID list can travel in the request body while every other
 * filter stays in the query string.
 */
@Path("/taskmonitor")
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@PublicApi
public interface TaskMonitorService {

	/**
	 * Get the last control tasks in the system.
	 * <p/>
	 * Additional filtering is provided via various query params.
	 *
	 * @param from       the timestamp to start the results from.
	 * @param until      the timestamp to end the results from.
	 * @param taskStates only tasks with the given task states shall be returned. if state is empty, the tasks returned will be from all states.
	 * @param lastUsers  the last users who executed these tasks.
	 * @param name       a name pattern (startsWith) or null.
	 * @param identifier a task identifier pattern (startsWith) or null.
	 * @param blocks     whether to include block states or not.
	 * @param set        whether to include the opened tasks or the archived ones or both.
	 * @param paging     the data to configure the paging of the results.
	 * @param orderings  the list of order values to order by the result.
	 * @param workerId   the id of the worker, if no worker specified result contains all available workers
	 * @param ids        the ids to filter by, still limited by the Paging
	 * @return a TaskWithBlock list of task details containing their execution blocks.
	 */
	@POST
	@Path("control")
	Stream<TaskWithBlock> getControlTasks(@QueryParam("begin") Date from,
										  @QueryParam("end") Date until,
										  @QueryParam("states") List<String> taskStates,
										  @QueryParam("users") List<String> lastUsers,
										  @QueryParam("taskName") String name,
										  @QueryParam("taskId") String identifier,
										  @QueryParam("fetchMode") FetchMode blocks,
										  @QueryParam("taskSet") TaskSet set,
										  @BeanParam Paging paging,
										  @QueryParam("order") List<Ordering> orderings,
										  @QueryParam("worker") String workerId,
										  List<String> ids);

	// Works like getControlTasks, but filters by task types, can keep only successful tasks, and
	// takes environment IDs in the body instead of task IDs; onlySuccessful is false when absent.
	@POST
	@Path("deployment")
	Stream<TaskWithBlock> getDeploymentTasks(@QueryParam("begin") Date from,
											 @QueryParam("end") Date until,
											 @QueryParam("states") List<String> taskStates,
											 @QueryParam("users") List<String> lastUsers,
											 @QueryParam("types") List<String> types,
											 @QueryParam("taskId") String identifier,
											 @QueryParam("fetchMode") FetchMode blocks,
											 @QueryParam("taskSet") TaskSet set,
											 @QueryParam("onlySuccessful") boolean onlySuccessful,
											 @BeanParam Paging paging,
											 @QueryParam("order") List<Ordering> orderings,
											 @QueryParam("worker") String workerId,
											 List<ConfigurationItemId> environmentIds);
}
