/*
 * Routes each request through a compatibility layer for Flex clients. Every request is wrapped
 * with the name of the method-override header. Only when the request carries a non-empty
 * X-Flex-Rest header is the response also wrapped, so the body is framed in an XML envelope that
 * reports the real status inside it. The envelope's opening tags are written before the chain runs
 * and its closing tags after the chain returns.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Flex can't handle certain REST-responses.
 */
public class FlexRestCompatibilityFilter implements Filter {
    protected static final String X_FLEX_REST = "X-Flex-Rest";
    public static final String X_ORIGINAL_STATUS_HEADER = "X-Original-Status";
    public static final String X_METHOD_OVERRIDE_HEADER = "X-HTTP-Method-Override";

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        logger.info("Added FlexRestCompatibilityFilter to the mix.");
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, final FilterChain chain) throws IOException, ServletException {
        ServletResponse effectiveResponse = response;
        boolean installResponseCompatibilityLayer = false;
        if (request instanceof HttpServletRequest) {
            final HttpServletRequest httpRequest = (HttpServletRequest) request;
            final String brokenRest = httpRequest.getHeader(X_FLEX_REST);
            // A missing header and an empty header both leave the response untouched.
            installResponseCompatibilityLayer = brokenRest != null && !"".equals(brokenRest);
        }

        // Wrapped whatever the X-Flex-Rest header says, so the override header name reaches the
        // rest of the chain on every request.
        request = new FlexRestCompatibilityServletRequest((HttpServletRequest) request, X_METHOD_OVERRIDE_HEADER);

        if (installResponseCompatibilityLayer) {
            logger.debug("Setting Flex Compatibility mode.");
            effectiveResponse = new FlexRestCompatibilityServletResponse((HttpServletResponse) effectiveResponse);
            ((FlexRestCompatibilityServletResponse) effectiveResponse).writePreamble();
        }

        chain.doFilter(request, effectiveResponse);

        // Runs only after the chain returns, so the status recorded while the request was handled
        // is included in the postamble.
        if (installResponseCompatibilityLayer) {
            ((FlexRestCompatibilityServletResponse) effectiveResponse).writePostamble();
        }
    }

    @Override
    public void destroy() {
    }

    private static final Logger logger = LoggerFactory.getLogger(FlexRestCompatibilityFilter.class);

}
