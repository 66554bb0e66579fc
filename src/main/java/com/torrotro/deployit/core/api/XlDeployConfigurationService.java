package com.torrotro.deployit.core.api;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.Map;

/**
 * Reads configuration as a flat map of string keys to string values, unlike the Pendo endpoint,
 * whose values are objects.
 */
@Path("/internal/configuration/xld")
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public interface XlDeployConfigurationService {

	/**
	 * Returns the configuration properties as a map of key to value.
	 */
	@GET
	@Path("properties")
	Map<String,String> getProperties();
}
