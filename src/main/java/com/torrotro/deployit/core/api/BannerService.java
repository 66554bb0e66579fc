/*
 * Declares a public REST resource at /banner for reading and replacing banner information as XML
 * or JSON.
 */
package com.torrotro.deployit.core.api;

import ai.digital.deploy.sql.model.BannerInfo;

import com.torrotro.xlplatform.documentation.PublicApi;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

@Path("/banner")
@PublicApi
public interface BannerService {

	/**
	 * The kind query parameter selects which banner is read.
	 */
	@GET
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	BannerInfo getBannerInfo(@QueryParam("kind") BannerInfo.BannerKind kind);

	/**
	 * Replaces the stored banner with the request body.
	 */
	@PUT
	@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	void updateBannerInfo(BannerInfo bannerInfo);
}
