/*
 * Runs the server's setup as a separate Java process twice on one temporary home, feeding it
 * scripted answers. Each answer is typed when its paired text appears in the output. The first run
 * takes the advanced path, gives two invalid port answers that must be asked again, and is then
 * checked through the deployit.conf and SSL key store it writes. The second run edits that
 * configuration, expects each prompt to offer the stored value as its bracketed default, and quits
 * with exitsetup. The runs must keep this order because the edit run needs the first run's file.
 */
package com.torrotro.deployit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotro.deployit.util.DeployitKeyStore;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * server.sh -setup as a user answers it, line by line (the password questions need a real console, so the password
 * encryption key store is there already and the repository is not initialized here).
 */
class SetupTest {

    @Test
    void advancedSetupRefusesBadNumbersThenEditingOffersTheStoredValuesAndExitsetupSavesNothing(@TempDir File home) throws Exception {
        // The password given here must match the -repository-keystore-password argument of both
        // setup runs, or the setup cannot open this key store.
        DeployitKeyStore.generateRandomKeyStore(new File(home, "conf"), "keypass");
        File jcr = new File(home, "jcr");
        int port = ServerTest.freePort();

        // The answers follow the prompt order. "0" draws "Number must be larger then 0." and
        // "many" draws "Must be a number.", so the port is asked three times before the free port
        // is accepted. Empty answers take the offered default, which the checks below show to be
        // yes for SSL and for generating a keystore, and 3 for the minimum thread count.
        JavaProcess setup = new JavaProcess(home, "-setup", "-repository-keystore-password", "keypass")
                .answer("simple setup?", "no")
                .answer("enable SSL?", "")
                .answer("generate a keystore", "")
                .answer("http bind address", "localhost")
                .answer("http port number", "0")
                .answer("Number must be larger then 0.", "many")
                .answer("Must be a number.", Integer.toString(port))
                .answer("web context root", "deployit")
                .answer("minimum number of threads", "")
                .answer("maximum number of threads", "30")
                .answer("store the JCR repository?", jcr.getAbsolutePath())
                .answer("initialize the JCR repository?", "no")
                .answer("import packages from?", "")
                .answer("Context root is /deployit", "yes");
        // The whole output is the failure message, so a failed run shows the full dialogue.
        assertEquals(0, setup.exitCode(), setup.output());
        assertTrue(setup.output().contains("HTTP port is " + port));
        assertTrue(setup.output().contains("JCR repository home is at " + jcr.getAbsolutePath()));
        File conf = new File(home, "conf/deployit.conf");
        Properties written = new Properties();
        FileInputStream in = new FileInputStream(conf);
        written.load(in);
        in.close();
        assertEquals(Integer.toString(port), written.getProperty("http.port"));
        assertEquals("/deployit", written.getProperty("http.context.root"));
        assertEquals("3", written.getProperty("threads.min"));
        assertEquals("30", written.getProperty("threads.max"));
        assertEquals("file://" + jcr.getAbsolutePath(), written.getProperty("jcr.repository.path"));
        assertEquals("importablePackages", written.getProperty("importable.packages.path"));
        assertEquals("true", written.getProperty("ssl"));
        assertTrue(written.getProperty("admin.password").length() > 0);
        // keystore.path is relative to the home folder. The generated JKS store opens with
        // storesecret and holds a private key under alias jetty, protected by keysecret; the edit
        // run later expects both secrets as defaults.
        KeyStore sslKeys = KeyStore.getInstance("JKS");
        FileInputStream keyStoreIn = new FileInputStream(new File(home, written.getProperty("keystore.path")));
        sslKeys.load(keyStoreIn, "storesecret".toCharArray());
        keyStoreIn.close();
        assertTrue(sslKeys.getKey("jetty", "keysecret".toCharArray()) instanceof PrivateKey);
        // A byte snapshot of the configuration, compared after the aborted edit.
        byte[] saved = Files.readAllBytes(conf.toPath());

        // With a configuration already present, setup first asks whether to edit it. Later matches
        // include the newline and the bracketed stored value, so a prompt that does not offer the
        // first run's value never gets its answer. Typing exitsetup at the maximum threads
        // question aborts the run.
        JavaProcess edit = new JavaProcess(home, "-setup", "-repository-keystore-password", "keypass")
                .answer("Do you want to edit it?", "")
                .answer("simple setup?", "no")
                .answer("enable SSL?\nOptions are yes or no.\n[yes]", "")
                .answer("generate a keystore", "no")
                .answer("path to the keystore?\n[conf/keystore.jks]", "")
                .answer("password to the keystore?\n[storesecret]", "")
                .answer("key in the keystore?\n[keysecret]", "")
                .answer("listen on?\n[localhost]", "")
                .answer("listen on?\n[" + port + "]", "")
                .answer("Deployit will run\n[/deployit]", "")
                .answer("\n[3]", "")
                .answer("\n[30]", "exitsetup");
        // Exit code 1 marks the abort, where the completed first run gave 0.
        assertEquals(1, edit.exitCode());
        assertTrue(edit.output().contains("Exiting setup."));
        // Byte equality shows nothing was written, not even the same values saved again.
        assertArrayEquals(saved, Files.readAllBytes(conf.toPath()));
    }
}
