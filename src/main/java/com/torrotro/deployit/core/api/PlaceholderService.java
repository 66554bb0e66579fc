package com.torrotro.deployit.core.api;

import ai.digital.deploy.sql.model.DefinedPlaceholderReference;
import ai.digital.deploy.sql.model.DefinedPlaceholderView;
import ai.digital.deploy.sql.model.DictionaryWithValueView;
import ai.digital.deploy.sql.model.ResolvedPlaceholderView;

import com.torrotro.deployit.engine.api.dto.Ordering;
import com.torrotro.deployit.engine.api.dto.Paging;
import com.torrotro.xlplatform.documentation.PublicApi;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;
import static jakarta.ws.rs.core.MediaType.APPLICATION_XML;

/**
 * Service for working with placeholders.
 */
@Path("/placeholder")
@Produces({APPLICATION_XML, APPLICATION_JSON})
@Consumes({APPLICATION_XML, APPLICATION_JSON})
@PublicApi
public interface PlaceholderService {

    /**
     * Get list of defined placeholder objects within environments.
     * <p>
     * Additional filtering is provided via pagination/query params.
     *
     * @param key         a certain placeholder key or part of it (if k=api* all keys starting with api will be returned).
     * @param idPattern   filter results tree ids that match this pattern after a "startWith"- like operation
     * @param namePattern filter results tree names that match this pattern after a "startWith"- like operation
     * @param paging      the data to configure the paging of the results.
     * @param ordering    the Ordering value to order by the result.
     * @return list of defined placeholder objects per environment.
     */
    @GET
    @Path("defined")
    List<DefinedPlaceholderView> definedPlaceholders(@QueryParam("key") String key, @QueryParam("idPattern") String idPattern, @QueryParam("namePattern") String namePattern, @BeanParam Paging paging, @QueryParam("order") Ordering ordering);

    /**
     * Get list of defined placeholder objects within environments, grouped by their dictionary.
     * <p>
     * Additional filtering is provided via pagination/query params.
     *
     * @param key         a certain placeholder key or part of it (if k=api* all keys starting with api will be returned).
     * @param value       a certain placeholder value or part of it (if v=*rest* all values having rest in them will be returned).
     * @param idPattern   filter results tree ids that match this pattern after a "startWith"- like operation
     * @param namePattern filter results tree names that match this pattern after a "startWith"- like operation
     * @param paging      the data to configure the paging of the results.
     * @param ordering    the Ordering value to order by the result.
     * @return list of defined placeholder objects per environment grouped by the dictionary where the ones WITHOUT a dictionary will have the 'dictionary' reference property set to NULL.
     */
    @GET
    @Path("defined/by-dictionary")
    List<DictionaryWithValueView> definedPlaceholdersByDictionary(@QueryParam("key") String key, @QueryParam("value") String value, @QueryParam("idPattern") String idPattern, @QueryParam("namePattern") String namePattern, @BeanParam Paging paging, @QueryParam("order") Ordering ordering);

    /**
     * Get list of defined placeholder objects within environments and their relative reference.
     * <p>
     * Additional filtering is provided via pagination/query params.
     *
     * @param key         a certain placeholder key or part of it (if k=api* all keys starting with api will be returned).
     * @param idPattern   filter results tree ids that match this pattern after a "startWith"- like operation
     * @param namePattern filter results tree names that match this pattern after a "startWith"- like operation
     * @param paging      the data to configure the paging of the results.
     * @param ordering    the Ordering value to order by the result.
     * @return list of defined placeholders view with a referenced pointing to the dictionary (if any) having that value for that key.
     */
    @GET
    @Path("defined/by-environment")
    List<DefinedPlaceholderReference> definedPlaceholdersByEnvironment(@QueryParam("key") String key, @QueryParam("idPattern") String idPattern, @QueryParam("namePattern") String namePattern, @BeanParam Paging paging, @QueryParam("order") Ordering ordering);

    /**
     * Get list of defined placeholder names within environments.
     *
     * @param namePattern filter results tree names that match this pattern after a "startWith"- like operation
     * @param paging      the data to configure the paging of the results.
     * @param ordering    the Ordering value to order by the result.
     * @return list of defined placeholder names within environments.
     */
    @GET
    @Path("defined/names")
    List<String> definedPlaceholdersNames(@QueryParam("namePattern") String namePattern, @BeanParam Paging paging, @QueryParam("order") Ordering ordering);

    /**
     * Find (resolved) placeholders defined for an environment's name or ID.
     *
     * @param environmentId the ID of the environment
     * @param key           a certain placeholder key or part of it (if k=api* all keys starting with api will be returned).
     * @param value         a certain placeholder value or part of it (if v=*rest* all values having rest in them will be returned).
     * @param deployedName  a specific deployed of an application (most specific to least) or any.
     * @param dictName      a specific dictionary in an environment or any.
     * @param hostName      a specific host of an environment or any.
     * @param paging        the data to configure the paging of the results.
     * @param ordering      the Ordering value to order by the result.
     * @return list of placeholder objects filtered by their key within environment: id.
     */
    @GET
    @Path("environment/{ID:.+}")
    List<ResolvedPlaceholderView> findPlaceholdersForEnvironment(@PathParam("ID") String environmentId, @QueryParam("key") String key, @QueryParam("value") String value, @QueryParam("deployedName") String deployedName, @QueryParam("dictionaryName") String dictName, @QueryParam("hostName") String hostName, @BeanParam Paging paging, @QueryParam("order") Ordering ordering);

    /**
     * Find (resolved) placeholders defined for a host given its ID.
     *
     * @param hostId       the ID of the host
     * @param key          a certain placeholder key or part of it (if k=api* all keys starting with api will be returned).
     * @param value        a certain placeholder value or part of it (if v=*rest* all values having rest in them will be returned).
     * @param deployedName a specific deployed of an application (most specific to least) or any.
     * @param dictName     a specific dictionary in an environment or any.
     * @param hostName     a specific host of an environment or any.
     * @param paging       the data to configure the paging of the results.
     * @param ordering     the Ordering value to order by the result.
     * @return list of placeholder objects filtered by their key within host: id.
     */
    @GET
    @Path("host/{ID:.+}")
    List<ResolvedPlaceholderView> findPlaceholdersForHost(@PathParam("ID") String hostId, @QueryParam("key") String key, @QueryParam("value") String value, @QueryParam("deployedName") String deployedName, @QueryParam("dictionaryName") String dictName, @QueryParam("hostName") String hostName, @BeanParam Paging paging, @QueryParam("order") Ordering ordering);

    /**
     * Find archived (resolved) placeholders defined for an environment's name or ID.
     *
     * @param environmentId the ID of the environment
     * @param key           a certain placeholder key or part of it (if k=api* all keys starting with api will be returned).
     * @param value         a certain placeholder value or part of it (if v=*rest* all values having rest in them will be returned).
     * @param deployedName  a specific deployed of an application (most specific to least) or any.
     * @param dictName      a specific dictionary in an environment or any.
     * @param hostName      a specific host of an environment or any.
     * @param taskId        the id of the task to filter by.
     * @param paging        the data to configure the paging of the results.
     * @param ordering      the Ordering value to order by the result.
     * @return list of placeholder objects filtered by their key within environment: id.
     */
    @GET
    @Path("archived/environment/{ID:.+}")
    List<ResolvedPlaceholderView> findArchivedPlaceholdersForEnvironment(@PathParam("ID") String environmentId, @QueryParam("key") String key, @QueryParam("value") String value, @QueryParam("deployedName") String deployedName, @QueryParam("dictionaryName") String dictName, @QueryParam("hostName") String hostName, @QueryParam("taskId") String taskId, @BeanParam Paging paging, @QueryParam("order") Ordering ordering);

}
