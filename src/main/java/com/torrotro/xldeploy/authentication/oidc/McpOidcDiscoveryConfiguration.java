package com.torrotro.xldeploy.authentication.oidc;

import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.xldeploy.auth.McpResourceMetadataUrlProvider;
import com.torrotro.xldeploy.authentication.oidc.conf.OidcConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Wires the MCP resource metadata servlet and the URL provider used by
 * {@link McpBearerAuthenticationEntryPoint}.
 *
 * <p>The servlet answers {@code GET /.well-known/oauth-protected-resource} requests, and the
 * {@link McpResourceMetadataUrlProvider} supplies the metadata URL advertised in the challenge.
 * Both honour {@code deploy.mcp.enabled} and require a non-blank issuer, so discovery and
 * challenge stay consistent.
 *
 * <p>Only active when {@code deploy.server.security.auth.provider=oidc}.
 */
@Configuration
@ConditionalOnProperty(name = "deploy.server.security.auth.provider", havingValue = "oidc")
public class McpOidcDiscoveryConfiguration {

    /**
     * MCP is enabled when the property is absent. Both beans read this field through lambdas at
     * request time.
     */
    @Value("${deploy.mcp.enabled:true}")
    private boolean mcpEnabled;

    @Value("${deploy.mcp.oauth.scopes-supported:profile,email,deploy-mcp}")
    private String scopesSupported;

    @Bean
    public ServletRegistrationBean<McpProtectedResourceMetadataServlet> mcpProtectedResourceMetadataServlet(final OidcConfig oidcConfig) {
        final var servlet = new McpProtectedResourceMetadataServlet(
                () -> ServerConfiguration.getInstance().getServerUrl(),
                oidcConfig::issuer,
                () -> mcpEnabled,
                normalizeScopes(scopesSupported));
        // The wildcard mapping passes "/deployit/mcp" to the servlet as path info. The servlet
        // answers 404 for any other sub-path.
        return new ServletRegistrationBean<>(servlet,
                "/.well-known/oauth-protected-resource",
                "/.well-known/oauth-protected-resource/*");
    }

    /**
     * Splits the comma-separated property into trimmed, non-empty, distinct scopes.
     */
    private static List<String> normalizeScopes(final String raw) {
        if (raw == null) {
            return List.of();
        }

        // For example, " profile, email,,profile " yields [profile, email]. An input of only
        // commas or blanks yields no scopes, so scopes_supported is omitted.
        return Arrays.stream(raw.split(","))
                .map(String::trim)
                .filter(scope -> !scope.isEmpty())
                .distinct()
                .toList();
    }

    @Bean
    public McpResourceMetadataUrlProvider mcpResourceMetadataUrlProvider(final OidcConfig oidcConfig) {
        // These conditions match the servlet's own check: MCP enabled and a non-blank issuer. A
        // challenge therefore never points at a document that would answer 404. The server URL is
        // read on each call.
        return () -> mcpEnabled
                && oidcConfig.issuer() != null
                && !oidcConfig.issuer().isBlank()
                ? Optional.of(McpProtectedResourceMetadataServlet.metadataUrl(ServerConfiguration.getInstance().getServerUrl()))
                : Optional.empty();
    }
}
