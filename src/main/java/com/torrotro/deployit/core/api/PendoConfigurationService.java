/*
 * Declares an internal GET endpoint at /internal/configuration/pendo/properties returning a map of
 * named configuration values as XML or JSON.
 */
package com.torrotro.deployit.core.api;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.Map;

@Path("/internal/configuration/pendo")
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public interface PendoConfigurationService {
    @Path("properties")
    @GET
    Map<String, Object> getProperties();
}
