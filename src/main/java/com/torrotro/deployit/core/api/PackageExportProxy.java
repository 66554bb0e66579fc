/*
 * Exports a deployment package by id as an XML string; the id template accepts slashes and may be
 * empty.
 */
package com.torrotro.deployit.core.api;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;

@Path("/export")
@Produces("application/xml")
public interface PackageExportProxy {
    @GET
    @Path("/deploymentpackage/{id:.*?}")
    String exportDar(@PathParam("id") String id);
}
