/*
 * Drives Main through JavaProcess in a temporary home, prepared with a random key store and a
 * defaults file that names a free port. Each step checks an exit code and the collected output. A
 * missing defaults file must fail before deployit.conf is written. The real reinitialize must then
 * write the port, the context root and generated values. After that, a running server, two failing
 * second launches and a SIGTERM stop are checked in that order, because the later launches need
 * the first server to hold the port.
 */
package com.torrotro.deployit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.io.ByteStreams;
import com.torrotro.deployit.util.DeployitKeyStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server's jobs as server.sh runs them, each in its own JVM in a fresh server home: -reinitialize with a defaults
 * file, start (answered 402: no licence can be signed here), a second start on the same port, a wrong key store
 * password, and stop.
 */
class ServerProcessTest {

    @Test
    void reinitializeStartRefuseWithoutLicenceAndStop(@TempDir File home) throws Exception {
        int port = ServerTest.freePort();
        // This key store password must match -repository-keystore-password for the launches to
        // load the key.
        DeployitKeyStore.generateRandomKeyStore(new File(home, "conf"), "keypass");
        String defaults = "http.port=" + port + "\nhttp.bind.address=localhost\nhttp.context.root=/dp\n";
        Files.write(new File(home, "my.properties").toPath(), defaults.getBytes(StandardCharsets.UTF_8));
        File conf = new File(home, "conf/deployit.conf");

        JavaProcess missingDefaults = new JavaProcess(home, "-reinitialize", "-force", "-defaults", "missing.properties",
                "-repository-keystore-password", "keypass");
        assertNotEquals(0, missingDefaults.exitCode());
        assertTrue(missingDefaults.output().contains("IllegalStateException: The given file [missing.properties] with defaults does not exist."));
        // The failure must come before any configuration is written.
        assertFalse(conf.exists());

        JavaProcess reinitialize = new JavaProcess(home, "-reinitialize", "-force", "-defaults", "my.properties",
                "-repository-keystore-password", "keypass");
        assertEquals(0, reinitialize.exitCode(), reinitialize.output());
        Properties written = load(conf);
        assertEquals(Integer.toString(port), written.getProperty("http.port"));
        assertEquals("/dp", written.getProperty("http.context.root"));
        // threads.max is not in the defaults file, so the 24 comes from the server's own default.
        assertEquals("24", written.getProperty("threads.max"));
        // The admin password that is written must not be the plain text admin.
        assertNotEquals("admin", written.getProperty("admin.password"));
        assertTrue(new File(home, "repository/workspaces/default").isDirectory());

        // A well-formed license whose signature cannot be verified, so the server starts but its
        // filter answers 402.
        Files.write(new File(home, "conf/deployit-license.lic").toPath(), ("--- License V1 ---\nLicensed-To: nobody\nExpires-After: 2999-12-31\n"
                + "--- Signature (SHA1withDSA) ---\n302c02140123456789abcdef0123456789abcdef01234567021411223344556677889900aabbccddeeff00112233\n"
                + "--- End of Signature ---\n").getBytes(StandardCharsets.UTF_8));
        JavaProcess server = new JavaProcess(home, "-repository-keystore-password", "keypass");
        try {
            // Waits for the start message, then for the URL with this port and context root, up to
            // two minutes for each.
            server.await("Deployit has started.").await("You can now point your browser to http://").await(":" + port + "/dp");
            assertTrue(server.output().contains("Signature could not be verified"));
            HttpURLConnection request = (HttpURLConnection) new URL("http://localhost:" + port + "/dp/deployit/server/info").openConnection();
            assertEquals(402, request.getResponseCode());
            assertTrue(new String(ByteStreams.toByteArray(request.getErrorStream()), StandardCharsets.UTF_8).contains("license problem"));

            JavaProcess second = new JavaProcess(home, "-repository-keystore-password", "keypass");
            // Exit code 1 is what the port-in-use refusal returns.
            assertEquals(1, second.exitCode());
            assertTrue(second.output().contains("Cannot start Deployit; port " + port + " already in use."));

            JavaProcess wrongPassword = new JavaProcess(home, "-repository-keystore-password", "wrong");
            // Only the message is checked; the exit code is just waited for.
            wrongPassword.exitCode();
            assertTrue(wrongPassword.output().contains("Could not load the encryption key. Deployit will not start."));
        } finally {
            // stop runs in finally, so a failed assertion does not leave the server holding the
            // port.
            server.stop();
        }
        // exitCode waits up to 120 seconds for the shutdown that follows SIGTERM.
        int code = server.exitCode();
        assertTrue(server.output().contains("Deployit has shut down."), code + server.output());
    }

    private static Properties load(File file) throws IOException {
        Properties properties = new Properties();
        FileInputStream in = new FileInputStream(file);
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        return properties;
    }
}
