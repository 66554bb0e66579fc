/*
 * Declares the /auth REST resource whose single GET returns login metadata as JSON.
 */
package com.torrotro.deployit.core.api;

import ai.digital.deploy.sql.model.LoginMetadata;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

@Path("/auth")
public interface AuthenticationService {
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    LoginMetadata getLoginMetadata();
}
