package com.torrotro.deployit.engine.api;

import com.torrotro.deployit.engine.api.dto.Ordering;
import com.torrotro.deployit.engine.api.dto.Paging;
import com.torrotro.deployit.engine.api.security.User;
import com.torrotro.xlplatform.documentation.PublicApi;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;
import static jakarta.ws.rs.core.MediaType.APPLICATION_XML;

/**
 * Exposes the deployit user service to the outside world.
 */
@Path("/security/user")
@Consumes({APPLICATION_XML, APPLICATION_JSON})
@Produces({APPLICATION_XML, APPLICATION_JSON})
@PublicApi
public interface DeployUserService extends UserService {

    /**
     * Updates a user.
     *
     * @param originalUsername Username of user to update.
     * @param user             An user object representing the intended state of the user object.
     */
    @PUT
    @Path("{username}/update")
    void updateUser(@PathParam("username") String originalUsername, User user);

    /**
     * Gets filtered list of users.
     *
     * @param username  Filter by username.
     * @param fullName  Filter by full name.
     * @param email     Filter by e-mail.
     * @param paging    Page number and number of results per page.
     * @param direction Sort direction.
     * @return List of users.
     */
    @GET
    @Path("/list")
    List<User> listAllUserProfiles(@QueryParam("username") String username, @QueryParam("fullName") String fullName,
                                   @QueryParam("email") String email, @BeanParam Paging paging, @QueryParam("order") Ordering direction);

}
