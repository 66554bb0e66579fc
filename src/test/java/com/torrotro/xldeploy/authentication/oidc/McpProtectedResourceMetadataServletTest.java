/*
 * Runs McpProtectedResourceMetadataServlet in an embedded Jetty on localhost and requests its
 * metadata URL over HTTP. The servlet gets suppliers that read static fields, so tests can change
 * the server URL, issuer and enabled flag between requests without restarting. serverUrl is
 * assigned only after start, once the port is known; the supplier reads it at request time. Each
 * test starts enabled with an issuer; one test checks the exact JSON body, the other the 404
 * cases.
 */
package com.torrotro.xldeploy.authentication.oidc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;

/**
 * The servlet in a Jetty of its own, mapped under the well-known path as a container would map it.
 */
class McpProtectedResourceMetadataServletTest {

    private static Server jetty;
    private static String serverUrl;
    /**
     * volatile because Jetty's request threads read these values while the test thread writes
     * them.
     */
    private static volatile boolean mcpEnabled;
    private static volatile String issuer;

    @BeforeAll
    static void start() throws Exception {
        jetty = new Server();
        // No port is set here; the actual port is read back from the connector after start.
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost("localhost");
        jetty.addConnector(connector);
        Context context = new Context(jetty, "/");
        // Mapped to everything below the well-known path, so the servlet itself decides which
        // subpath it answers; the scopes are echoed in this order as scopes_supported.
        context.addServlet(new ServletHolder(new McpProtectedResourceMetadataServlet(() -> serverUrl, () -> issuer, () -> mcpEnabled,
                List.of("profile", "deploy-mcp"))), McpProtectedResourceMetadataServlet.WELL_KNOWN_PATH + "/*");
        jetty.start();
        // Ends with a slash; metadataUrl builds the request URL from it.
        serverUrl = "http://localhost:" + connector.getLocalPort() + "/";
    }

    @AfterAll
    static void stop() throws Exception {
        jetty.stop();
    }

    @BeforeEach
    void enable() {
        // Resets the state the 404 test changes.
        mcpEnabled = true;
        issuer = "https://issuer.example/realms/deploy";
    }

    @Test
    void servesTheMetadataWhenEnabledWithAnIssuer() throws IOException {
        HttpURLConnection connection = get(McpProtectedResourceMetadataServlet.metadataUrl(serverUrl));
        assertEquals(200, connection.getResponseCode());
        // Lowercases and strips spaces, so the check holds however the charset parameter is
        // spelled.
        assertEquals("application/json;charset=utf-8", connection.getContentType().toLowerCase().replace(" ", ""));
        // The resource is the server URL without its trailing slash plus /deployit/mcp.
        String base = serverUrl.substring(0, serverUrl.length() - 1);
        assertEquals("{\"resource\":\"" + base + "/deployit/mcp\",\"authorization_servers\":[\"https://issuer.example/realms/deploy\"],"
                + "\"bearer_methods_supported\":[\"header\"],\"scopes_supported\":[\"profile\",\"deploy-mcp\"],"
                + "\"resource_name\":\"Example Product\",\"resource_documentation\":\"https://docs.vendor.example/product/\"}",
                body(connection));
    }

    @Test
    void answers404WhenDisabledWithoutIssuerOrOnAnotherPath() throws IOException {
        // A path under the same prefix that is not the metadata path gets 404, even though it
        // reaches the servlet.
        assertEquals(404, get(serverUrl + ".well-known/oauth-protected-resource/other").getResponseCode());
        // A blank issuer counts as no issuer.
        issuer = " ";
        assertEquals(404, get(McpProtectedResourceMetadataServlet.metadataUrl(serverUrl)).getResponseCode());
        issuer = "https://issuer.example/realms/deploy";
        mcpEnabled = false;
        assertEquals(404, get(McpProtectedResourceMetadataServlet.metadataUrl(serverUrl)).getResponseCode());
    }

    private static HttpURLConnection get(String url) throws IOException {
        // openConnection sends nothing; the request is made by getResponseCode or getInputStream.
        return (HttpURLConnection) new URL(url).openConnection();
    }

    private static String body(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
