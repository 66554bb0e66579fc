/*
 * Servlet filter that answers every HTTP OPTIONS request with 405 and passes all other requests
 * down the chain unchanged; it keeps no state, so init and destroy do nothing.
 */
package com.torrotro.deployit.jetty;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Refuses HTTP OPTIONS requests with 405 Method Not Allowed, so that they never reach the application.
 */
public class NoOptionsFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // The method is compared without regard to letter case, and requests that are not HTTP
        // always pass through.
        if (request instanceof HttpServletRequest && "OPTIONS".equalsIgnoreCase(((HttpServletRequest) request).getMethod())) {
            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            // Returning without calling the chain means no later filter or servlet sees the
            // request.
            return;
        }
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }
}
