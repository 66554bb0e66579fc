package com.torrotro.xldeploy.authentication.oidc;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.json.JsonMapper;

/**
 * Serves {@code /.well-known/oauth-protected-resource} for MCP clients.
 *
 * <p>The document is only served when MCP is enabled and an OIDC issuer is configured;
 * otherwise the response is 404.
 */
public final class McpProtectedResourceMetadataServlet extends HttpServlet {

    public static final String WELL_KNOWN_PATH = "/.well-known/oauth-protected-resource";

    /**
     * Prefix of the diagnostic log lines written by this servlet.
     */
    static final String DIAGNOSTIC_PREFIX = "[mcp-diag] ";

    private static final Logger logger = LoggerFactory.getLogger(McpProtectedResourceMetadataServlet.class);
    // Shared across servlet threads.
    private static final JsonMapper JSON = JsonMapper.builder().build();

    private static final String ENDPOINT_NAME = "oauth-protected-resource";
    private static final String RESOURCE_NAME = "Example Product";
    private static final String RESOURCE_DOCUMENTATION = "https://docs.vendor.example/product/";

    private final Supplier<String> serverUrl;
    private final Supplier<String> issuer;
    private final BooleanSupplier mcpEnabled;
    private final List<String> scopesSupported;
    private final MetadataWriter writer;

    public McpProtectedResourceMetadataServlet(final Supplier<String> serverUrl,
                                               final Supplier<String> issuer,
                                               final BooleanSupplier mcpEnabled,
                                               final List<String> scopesSupported) {
        // The shared mapper serves as the writer here, so its serialization errors take the 500
        // path in doGet.
        this(serverUrl, issuer, mcpEnabled, scopesSupported,
                JSON::writeValueAsString);
    }

    /**
     * Allows a custom writer so that the {@link JacksonException} path can be exercised; the
     * public constructor uses the shared {@link JsonMapper}.
     */
    McpProtectedResourceMetadataServlet(final Supplier<String> serverUrl,
                                        final Supplier<String> issuer,
                                        final BooleanSupplier mcpEnabled,
                                        final List<String> scopesSupported,
                                        final MetadataWriter writer) {
        this.serverUrl = serverUrl;
        this.issuer = issuer;
        this.mcpEnabled = mcpEnabled;
        // Immutable copy; null is treated as no scopes.
        this.scopesSupported = scopesSupported == null ? List.of() : List.copyOf(scopesSupported);
        this.writer = writer;
    }

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        // The issuer is read once, so the check and the written document use the same value.
        final String issuerUrl = issuer.get();
        if (!isMcpResource(req.getPathInfo())
                || !mcpEnabled.getAsBoolean()
                || !hasText(issuerUrl)) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        final String body;
        try {
            // Serialization runs before any status or header is set, so a failure can still send a
            // plain 500.
            body = writer.write(metadata(issuerUrl));
        } catch (final JacksonException e) {
            // The warning carries the message only; debug carries the stack trace.
            logger.warn(DIAGNOSTIC_PREFIX + "endpoint={} metadata serialization failed: {}: {}",
                    ENDPOINT_NAME, e.getClass().getName(), e.getMessage());
            logger.debug(DIAGNOSTIC_PREFIX + "endpoint={} metadata serialization failure detail",
                    ENDPOINT_NAME, e);
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.setContentType("application/json");
        resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
        // The content type and UTF-8 encoding must be set before getWriter is called. Otherwise
        // the writer would not use this charset.
        resp.getWriter().write(body);
    }

    /**
     * Builds the OAuth 2.0 Protected Resource Metadata document (RFC 9728).
     *
     * <p>{@code scopes_supported} is omitted when no scopes are configured.
     */
    private Map<String, Object> metadata(final String issuerUrl) {
        // Insertion order is kept, so the fields are written in the order they are put.
        final Map<String, Object> metadata = new LinkedHashMap<>();
        // For example, server URL "<server>/" gives resource "<server>/deployit/mcp". This must
        // keep the same suffix as metadataUrl.
        metadata.put("resource", baseUrl(serverUrl.get()) + "/deployit/mcp");
        metadata.put("authorization_servers", List.of(issuerUrl));
        metadata.put("bearer_methods_supported", List.of("header"));
        if (!scopesSupported.isEmpty()) {
            metadata.put("scopes_supported", scopesSupported);
        }
        metadata.put("resource_name", RESOURCE_NAME);
        metadata.put("resource_documentation", RESOURCE_DOCUMENTATION);
        return metadata;
    }

    public static String metadataUrl(final String serverUrl) {
        // For example, server URL "<server>/" gives
        // "<server>/.well-known/oauth-protected-resource/deployit/mcp". Its suffix is the path
        // info that isMcpResource accepts, so the advertised URL is served by this servlet.
        return baseUrl(serverUrl) + WELL_KNOWN_PATH + "/deployit/mcp";
    }

    /**
     * Serializes the metadata document.
     */
    @FunctionalInterface
    interface MetadataWriter {
        String write(Map<String, Object> metadata) throws JacksonException;
    }

    /**
     * Accepts the bare well-known path and the MCP resource path {@code /deployit/mcp}.
     */
    private static boolean isMcpResource(final String pathInfo) {
        // Null path info means the request hit the bare well-known path, and "/" is that path with
        // a trailing slash. Every other path answers 404.
        return pathInfo == null || pathInfo.isEmpty() || "/".equals(pathInfo) || "/deployit/mcp".equals(pathInfo);
    }

    private static boolean hasText(final String value) {
        return value != null && !value.isBlank();
    }

    private static String baseUrl(final String serverUrl) {
        // Exactly one trailing slash is removed so that joined paths contain no "//". For example,
        // "<server>/" becomes "<server>", and "<server>//" becomes "<server>/".
        return serverUrl != null && serverUrl.endsWith("/")
                ? serverUrl.substring(0, serverUrl.length() - 1)
                : serverUrl;
    }
}
