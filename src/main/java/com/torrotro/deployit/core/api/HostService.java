package com.torrotro.deployit.core.api;

import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.api.dto.DeploymentInfo;
import com.torrotro.deployit.engine.api.dto.Ordering;
import com.torrotro.deployit.engine.api.dto.Paging;
import com.torrotro.xlplatform.documentation.PublicApi;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.List;

/**
 * Service for working with hosts.
 */
@Path("/host")
@Produces(MediaType.APPLICATION_JSON)
@PublicApi
public interface HostService {

    /**
     * Find deployments of a generic name for certain host.
     * <p>
     * Additional filtering is provided via pagination.
     *
     * @param containerId  the ID of the host.
     * @param deployedName name of the deployed object, null for all objects.
     * @param paging       the data to configure the paging of the results.
     * @param ordering     the Ordering value to order by the result.
     * @return list of the referenced object IDs (as DTOs).
     */
	@Path("deployed-applications/{ID:.+}")
	@GET
    List<ConfigurationItemId> findDeployedApplications(
			@PathParam("ID") String containerId,
            @QueryParam("deployedAppName") String deployedName,
			@BeanParam Paging paging,
            @QueryParam("order") Ordering ordering);

    /**
     * The id template uses .+ so host IDs containing slashes still match; the path ends with a
     * literal environments segment, so the greedy id stops before it.
     */
    @GET
    @Path("{id:.+}/environments")
	List<DeploymentInfo> getEnvironmentsByHost(@PathParam("id") String id, @QueryParam("name") String name, @BeanParam Paging paging, @QueryParam("order") Ordering ordering);

    /**
     * Takes the same id and name filters as getEnvironmentsByHost but no paging or ordering, so it
     * gives the total count for building pages.
     */
    @GET
    @Path("{id:.+}/environments/count")
    Integer countEnvironmentsByHost(@PathParam("id") String id, @QueryParam("name") String name);
}
