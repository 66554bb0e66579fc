/*
 * Declares REST endpoints under user/credentials, keyed by username, that list a user's
 * credentials, read the default entry, and add or update credentials, with responses in XML or
 * JSON.
 */
package com.torrotro.deployit.core.api;

import ai.digital.deploy.sql.model.AddUserCredentials;
import ai.digital.deploy.sql.model.IdDto;
import ai.digital.deploy.sql.model.UpdateUserCredentials;
import ai.digital.deploy.sql.model.UserCredentialsView;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.Set;

import org.springframework.web.bind.annotation.RequestBody;

/**
 * Manages user credentials.
 */
@Path("user/credentials")
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public interface XldUserCredentialsService {

	// The return type is a Set, which promises no order of entries.
	@GET
	@Path("{username}")
	Set<UserCredentialsView> listUserCredentials(@PathParam("username") String username);

	@GET
	@Path("{username}/default")
	UserCredentialsView getDefaultUserCredentials(@PathParam("username") String username);

	// POST and PUT share the {username} path, so the HTTP verb alone chooses between adding and
	// updating; both reply with a Long id wrapped in IdDto.
	@POST
	@Path("{username}")
	IdDto<Long> saveUserCredentials(@PathParam("username") String username,
									@RequestBody AddUserCredentials addUserCredentials);

	@PUT
	@Path("{username}")
	IdDto<Long> updateUserCredentials(@PathParam("username") String username,
									  @RequestBody UpdateUserCredentials updateUserCredentials);
}
