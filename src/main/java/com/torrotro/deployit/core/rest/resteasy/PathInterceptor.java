package com.torrotro.deployit.core.rest.resteasy;

import javax.ws.rs.ext.Provider;

import org.jboss.resteasy.annotations.interception.ServerInterceptor;
import org.jboss.resteasy.core.ResourceMethod;
import org.jboss.resteasy.core.ServerResponse;
import org.jboss.resteasy.spi.HttpRequest;
import org.jboss.resteasy.spi.interception.PreProcessInterceptor;

/**
 * Keeps the path of the REST request that the current thread serves (relative to the REST root, e.g.
 * "/repository/ci/Environments"), so that the exception mappers can report it.
 */
@Provider
@ServerInterceptor
public class PathInterceptor implements PreProcessInterceptor {

    public static final ThreadLocal<String> PATH = new ThreadLocal<String>();

    @Override
    public ServerResponse preProcess(HttpRequest request, ResourceMethod method) {
        PATH.set(request.getUri().getPath());
        return null;
    }
}
