/*
 * Declares REST endpoints under user/profiles, keyed by username, that read a user's profile and
 * create or replace it, in XML or JSON.
 */
package com.torrotro.deployit.core.api;

import ai.digital.deploy.sql.model.AddUserProfile;
import ai.digital.deploy.sql.model.UserProfileView;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import org.springframework.web.bind.annotation.RequestBody;

/**
 * Manages user profiles.
 */
@Path("user/profiles")
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public interface XldUserProfileService {

	// Without a credentials parameter the value is true; any value other than true, ignoring case,
	// converts to false, so credentials=yes yields false.
	@GET
	@Path("{username}")
	UserProfileView getUserProfile(@PathParam("username") String username,
								   @QueryParam("credentials") @DefaultValue("true") Boolean userCredentials);

	@PUT
	@Path("{username}")
	void createOrUpdateUserProfile(@PathParam("username") String username,
								   @RequestBody AddUserProfile addUserProfile);
}
