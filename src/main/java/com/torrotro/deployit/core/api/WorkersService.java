/*
 * Declares the REST resource under workers for listing workers with paging and ordering, shutting
 * them down singly or in bulk, removing one, and reregistering tasks, exchanging XML or JSON.
 */
package com.torrotro.deployit.core.api;

import ai.digital.deploy.sql.model.WorkerInfo;

import com.torrotro.deployit.engine.api.dto.Ordering;
import com.torrotro.deployit.engine.api.dto.Paging;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.List;

@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Path("workers")
public interface WorkersService {

	// Bulk shutdown names workers through repeated worker query values as strings, while the
	// per-worker paths take an integer id.
	@DELETE
	void shutdownWorkers(@QueryParam("worker") List<String> workersToShutdown);

	// A non-numeric workerId segment fails parameter conversion before this method runs.
	@PUT
	@Path("{workerId}/shutdown")
	void shutdownWorker(@PathParam("workerId") Integer workerId);

	@DELETE
    @Path("{workerId}")
	void removeWorker(@PathParam("workerId") Integer workerId);

	@GET
	List<WorkerInfo> listWorkers(@BeanParam Paging paging, @QueryParam("order") Ordering order);

	/**
	 * Re-assigns all tasks EXECUTING with no worker id to the current generation.
	 */
	@PATCH
	@Path("tasks/reregister")
	List<String> reregisterGhostTasks();
}
