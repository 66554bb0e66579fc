package com.torrotro.xldeploy.authentication.oidc;

import com.torrotro.deployit.plumbing.authentication.McpEndpoint;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Optional;
import java.util.function.Supplier;

import org.springframework.security.authentication.AccountStatusException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.server.resource.BearerTokenError;
import org.springframework.security.oauth2.server.resource.BearerTokenErrors;
import org.springframework.security.oauth2.server.resource.web.BearerTokenAuthenticationEntryPoint;
import org.springframework.security.web.AuthenticationEntryPoint;

/**
 * Entry point for the MCP resource server.
 *
 * <p>For requests matched by {@link McpEndpoint#endpointMatcher()}, when a resource metadata URL
 * is available and the failure is not an {@link AccountStatusException}, the challenge is written
 * by a {@link BearerTokenAuthenticationEntryPoint} whose resource metadata parameter resolver
 * returns that URL, and the error description is replaced by a generic one.
 *
 * <p>All other requests go to a default-configured {@link BearerTokenAuthenticationEntryPoint}.
 */
public final class McpBearerAuthenticationEntryPoint implements AuthenticationEntryPoint {

    /**
     * Generic descriptions emitted by the MCP delegate instead of the original ones, so that
     * token validation details are not exposed to the client.
     */
    static final String INVALID_TOKEN_DESCRIPTION = "The access token is invalid or expired";
    static final String INVALID_REQUEST_DESCRIPTION = "The bearer token request is invalid";

    /**
     * This instance is never reconfigured, so one default entry point can serve all requests at
     * once.
     */
    private final AuthenticationEntryPoint plainBearerEntryPoint = new BearerTokenAuthenticationEntryPoint();
    private final Supplier<Optional<String>> metadataUrl;

    /**
     * @param metadataUrl resolved on every MCP authentication failure; empty when no resource
     *     metadata URL should be advertised
     */
    public McpBearerAuthenticationEntryPoint(final Supplier<Optional<String>> metadataUrl) {
        this.metadataUrl = metadataUrl;
    }

    @Override
    public void commence(final HttpServletRequest request, final HttpServletResponse response,
                         final AuthenticationException authenticationException) throws IOException, ServletException {
        // The metadata URL is resolved only for MCP requests, and it is resolved again on every
        // failure rather than cached. Other requests therefore never advertise a metadata URL.
        final Optional<String> resourceMetadataUrl = McpEndpoint.endpointMatcher().matches(request)
                ? metadataUrl.get()
                : Optional.empty();
        // These failures keep their original error description and get no resource metadata
        // parameter: non-MCP requests, requests with no URL available, and account status failures
        // such as locked or disabled accounts.
        if (resourceMetadataUrl.isEmpty() || authenticationException instanceof AccountStatusException) {
            plainBearerEntryPoint.commence(request, response, authenticationException);
            return;
        }

        // The resolver can only be set through a setter, so a fresh entry point is built per
        // failure instead of mutating a shared instance across concurrent requests.
        //
        // The exception is sanitized first so that only a generic error description is written;
        // the error code is kept.
        final BearerTokenAuthenticationEntryPoint mcpEntryPoint = new BearerTokenAuthenticationEntryPoint();
        // The resolver ignores the request and returns the URL captured above. get() cannot fail
        // here because the empty case has already returned.
        mcpEntryPoint.setResourceMetadataParameterResolver(ignored -> resourceMetadataUrl.get());
        mcpEntryPoint.commence(request, response, sanitized(authenticationException));
    }

    /**
     * Replaces an {@link OAuth2AuthenticationException} by one carrying only a generic description:
     * {@code invalid_request} stays {@code invalid_request}, every other error code becomes
     * {@code invalid_token}. Other exceptions are returned unchanged.
     */
    private static AuthenticationException sanitized(final AuthenticationException authenticationException) {
        if (authenticationException instanceof final OAuth2AuthenticationException oauth2Authentication) {
            // Only the error code of the original error is read, and its description and URI are
            // dropped. Any code other than invalid_request, insufficient_scope included, becomes
            // invalid_token with status 401.
            final BearerTokenError bearerError = "invalid_request".equals(oauth2Authentication.getError().getErrorCode())
                    ? BearerTokenErrors.invalidRequest(INVALID_REQUEST_DESCRIPTION)
                    : BearerTokenErrors.invalidToken(INVALID_TOKEN_DESCRIPTION);
            return new OAuth2AuthenticationException(bearerError);
        }

        // Exceptions without an OAuth2 error pass through unchanged. The challenge then carries no
        // error attributes, only the metadata parameter.
        return authenticationException;
    }
}
