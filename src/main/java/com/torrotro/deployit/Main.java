/*
 * Parses server.sh's arguments into DeployitOptions and chooses one path: the usage text, the
 * setup for -setup or -reinitialize, or else the server or the repository recovery once a
 * configuration file exists. Before the explicit setup, the recovery or the server start, it
 * settles the key store password. It asks on the console only when an empty password does not open
 * the key store.
 */
package com.torrotro.deployit;

import com.torrotro.deployit.setup.Setup;
import com.torrotro.deployit.util.DeployitKeyStoreException;
import com.torrotro.deployit.util.DeployitKeys;

import java.io.Console;
import java.io.FileNotFoundException;
import java.util.Arrays;

/**
 * The main class that server.sh runs: without options it starts the server (running the setup first when there is no
 * configuration yet); -setup and -reinitialize run the setup, -recovery the repository recovery.
 */
public class Main {

    static final String NAME = "Deployit";

    static final String USAGE = "Usage: server.sh [-help | -setup | -reinitialize [-force] [-defaults FILE] | -recovery]"
            + " [-repository-keystore-password PASSWORD]\n"
            + "  (no option)     start the server; runs the setup first when there is no configuration yet\n"
            + "  -setup          run the interactive setup\n"
            + "  -reinitialize   write the default configuration (over it the values of the -defaults properties file)\n"
            + "                  and create a new, empty repository; -force skips the question whether to go on\n"
            + "  -recovery       repair the repository\n"
            + "  -repository-keystore-password  the password of the password encryption key (asked for when needed\n"
            + "                  and not given)";

    public static void main(String[] args) {
        // -help is looked for before parsing, so it wins anywhere in the arguments, even next to
        // an unknown option as in "-help -x".
        if (Arrays.asList(args).contains("-help")) {
            System.out.println(USAGE);
            return;
        }
        DeployitOptions options;
        try {
            options = parse(args);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.err.println(USAGE);
            System.exit(1);
            // Never reached after System.exit, but it lets the compiler see that options is
            // assigned below.
            return;
        }

        if (options.isSetup() || options.isReinitialize()) {
            askRepositoryKeystorePasswordIfNeeded(options);
            Setup.setup(options);
            return;
        }
        if (!DeployitConfiguration.exists()) {
            System.out.println("No configuration " + DeployitConfiguration.DEFAULT_CONFIGURATION_FILE + " found: running the setup first.");
            // Here neither -setup nor -reinitialize is set. If the setup leaves no configuration
            // file behind, nothing starts.
            Setup.setup(options);
            if (!DeployitConfiguration.exists()) {
                return;
            }
        }
        askRepositoryKeystorePasswordIfNeeded(options);
        if (options.isRecovery()) {
            new Recovery(options).run();
        } else {
            Server.start(NAME, options);
        }
    }

    /**
     * Walks the arguments once, and an option that takes a value advances i past that value. For
     * example, ["-defaults", "d.properties"] reads args[1] and ends the loop, while a trailing
     * "-defaults" fails in value. After the loop, at most one mode may be set, and -force or
     * -defaults require -reinitialize.
     */
    static DeployitOptions parse(String[] args) {
        DeployitOptions options = new DeployitOptions();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if ("-setup".equals(arg)) {
                options.setSetup(true);
            } else if ("-reinitialize".equals(arg)) {
                options.setReinitialize(true);
            } else if ("-force".equals(arg)) {
                options.setForce(true);
            } else if ("-recovery".equals(arg)) {
                options.setRecovery(true);
            } else if ("-defaults".equals(arg)) {
                options.setDefaultsFile(value(args, ++i, arg));
            } else if ("-repository-keystore-password".equals(arg)) {
                options.setRepositoryKeystorePassword(value(args, ++i, arg));
            } else {
                throw new IllegalArgumentException("Unknown option " + arg);
            }
        }
        int modes = (options.isSetup() ? 1 : 0) + (options.isReinitialize() ? 1 : 0) + (options.isRecovery() ? 1 : 0);
        if (modes > 1) {
            throw new IllegalArgumentException("Give only one of -setup, -reinitialize and -recovery.");
        }
        if ((options.isForce() || options.getDefaultsFile() != null) && !options.isReinitialize()) {
            throw new IllegalArgumentException("-force and -defaults belong to -reinitialize.");
        }
        return options;
    }

    private static String value(String[] args, int i, String option) {
        if (i >= args.length) {
            throw new IllegalArgumentException(option + " needs a value.");
        }
        return args[i];
    }

    /**
     * Without -repository-keystore-password: when the key store exists and has a password, asks for it on the console.
     */
    private static void askRepositoryKeystorePasswordIfNeeded(DeployitOptions options) {
        // A password given on the command line, even an empty one, is used as it is.
        if (options.getRepositoryKeystorePassword() != null) {
            return;
        }
        try {
            // An empty password is tried first; if it opens the key store, the password is
            // recorded as empty and nothing is asked.
            DeployitKeys.getPasswordEncryptionKey("");
            options.setRepositoryKeystorePassword("");
        } catch (DeployitKeyStoreException e) {
            Console console = System.console();
            // When the cause is a FileNotFoundException, or when there is no console (as with
            // redirected input), the password stays null.
            if (!(e.getCause() instanceof FileNotFoundException) && console != null) {
                char[] password = console.readPassword("Password of the password encryption key: ");
                // readPassword returns null at end of input, and that is recorded as an empty
                // password.
                options.setRepositoryKeystorePassword(password == null ? "" : new String(password));
            }
        }
    }
}
