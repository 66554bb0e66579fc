/*
 * Declares a JSON-only REST resource under /application-status that lists deployed application
 * package states filtered by query parameters, and lists the folders offered as filters.
 */
package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.events.dto.ApplicationDeploymentPackageState;
import com.torrotro.deployit.engine.api.dto.Ordering;
import com.torrotro.xlplatform.documentation.PublicApi;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.List;

@Path("/application-status")
@PublicApi
@Produces(MediaType.APPLICATION_JSON)
public interface ApplicationStatusService {

	/**
	 * When omitted, exactPath binds as false and folders as an empty list; folders takes one
	 * repeated query parameter per value.
	 */
	@Path("deployed-applications")
	@GET
	List<ApplicationDeploymentPackageState> getDeployedApplications(
			@QueryParam("deployedAppName") final String deployedAppName,
			@QueryParam("path") final String path,
			@QueryParam("exactPath") final boolean exactPath,
			@QueryParam("order") final Ordering order,
			@QueryParam("folders") final List<String> folders,
			@QueryParam("webhookRef") String webhookRef);

	@Path("filterable-folders")
	@GET
	List<String> getFilterableFolders();
}
