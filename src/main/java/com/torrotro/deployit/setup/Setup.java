/*
 * Runs an interactive console setup that fills a SetupContext from answers on standard input and
 * then saves it. The static entry point picks one of two paths. The reinitialize path loads
 * defaults, optionally overridden by a properties file, then writes the configuration and rebuilds
 * the JCR repository home. The run path asks either the short simple-setup questions or the full
 * list, shows a summary, and acts only after confirmation. All prompts share one reader and a
 * small set of response helpers that show the default in brackets and loop until the input is
 * valid.
 */
package com.torrotro.deployit.setup;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;
import com.torrotro.deployit.DeployitConfiguration;
import com.torrotro.deployit.DeployitOptions;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.jcr.JackrabbitRepositoryFactoryBean;
import com.torrotro.deployit.util.DeployitKeyStore;
import com.torrotro.deployit.util.DeployitKeys;
import com.torrotro.deployit.util.GuavaFiles;
import com.torrotro.deployit.util.PasswordEncrypter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.Properties;

import javax.crypto.SecretKey;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;

/**
 * The only instance state is the shared stdin reader. Each call to the static entry point builds a
 * fresh instance, so one SetupContext never spans two runs.
 */
public class Setup {

    /**
     * The comparison in read() is made against the trimmed line and is case-sensitive. Surrounding
     * spaces still exit, but 'ExitSetup' is returned as an ordinary answer.
     */
    private static final String EXITSETUP_KEYWORD = "exitsetup";

    /** One reader for the whole setup, so lines it buffers ahead are read by the later prompts. */
    private final BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));

    /**
     * The reinitialize option selects the path that asks at most one question; otherwise the full
     * dialogue runs. The force flag, defaults file and keystore password options are only read
     * further down these paths.
     */
    public static void setup(DeployitOptions deployitOptions) {
            Setup setup = new Setup();
            if (deployitOptions.isReinitialize()) {
                setup.reinitialize(deployitOptions);
            } else {
                setup.run(deployitOptions);
            }
        }

    /**
     * Unless force is set, the user must confirm. After that no other question is asked: the
     * configuration is rebuilt from defaults and the repository home is recreated.
     */
    private void reinitialize(DeployitOptions deployitOptions) {
        if(!deployitOptions.isForce()) {
            System.out.println("The -reinitialize will only work with a default repository setup; Not when you've configured Deployit to integrate with a database.");
            System.out.println("Are you sure you want to continue (yes or no)?");
            // The default here is false, so pressing Enter aborts and only an explicit yes
            // continues.
            if(!getBooleanResponse(false)) {
                 // aborting
                return;
            }
        }

        // create context and load existing settings based on the defaults file if specified.
        final SetupContext context = new SetupContext();
        String repositoryKeystorePassword = deployitOptions.getRepositoryKeystorePassword();
        // The encrypter is initialized from the keystore password option before the configuration
        // is written and loaded. This is the same order run() uses after confirmation.
        final SecretKey passwordEncryptionKey = DeployitKeys.getPasswordEncryptionKey(repositoryKeystorePassword);
        PasswordEncrypter.init(passwordEncryptionKey);
        useDefaultValues(context, deployitOptions.getDefaultsFile());
        DeployitConfiguration.writeConfiguration(context);
        DeployitConfiguration.load();

        // initialize jcr.
        initializeJcrRepository(context);
        deleteTaskRecoveryFile();
    }

    /**
     * Builds a context from the answers and touches nothing on disk until reviewAndConfirm returns
     * true. The order of the questions matters, because later defaults read earlier answers.
     */
    private void run(DeployitOptions deployitOptions) {
        System.out.println("\nWelcome to the Deployit setup.");
        System.out.println("You can always exit by typing 'exitsetup'.");
        System.out.println("To re-run this setup and make changes to the Deployit server configuration you can run server.cmd -setup on Windows or server.sh -setup on Unix.");

        SetupContext context = new SetupContext();

        // Return value true indicates whether existing configuration is to be edited or not.
        // This does not mean the user wanted to use the 'simple' setup.
        boolean editingExistingConfiguration = false;
        // Read existing configuration file to be able to edit it.
        if (DeployitConfiguration.exists() && askDoYouWantToEditTheExistingConfiguration(context)) {
            // The key derived from the keystore password option is installed before
            // readIntoConfiguration runs. If no configuration exists, or the user answers no, this
            // block is skipped and the context starts empty.
            SecretKey passwordEncryptionKey = DeployitKeys.getPasswordEncryptionKey(deployitOptions.getRepositoryKeystorePassword());
            PasswordEncrypter.init(passwordEncryptionKey);
            DeployitConfiguration.readIntoConfiguration(context);
            editingExistingConfiguration = true;
        }

        // Simple setup asks only the JCR questions. A new configuration gets the full setDefaults,
        // while an edited one only gets thread counts and an import path where they are missing.
        if (askDoYouWantToUseTheSimpleSetup()) {
            if (!editingExistingConfiguration) {
                // If the configuration already existed (and editingExistingConfiguration is true)
                // do not change the existing setting.
                setDefaults(context);
            } else {
                // Add default values where no current setting exists.
                // Do not set defaults for fields for which user input is always asked.
                upgradeConfigurationWithDefaultValues(context);
            }
            askToInitializeJcr(context);

        } else {
            // Keystore questions come only after SSL is enabled. Choosing generation fixes the
            // path and both passwords to built-in values instead of asking for them.
            if (askToEnableSsl(context)) {
                if (askToGenerateKeys(context)) {
                    setDefaultKeyStoreSettings(context);
                } else {
                    askKeyStoreSettings(context);
                }
            }

            // These must follow the SSL answer, because the suggested port depends on it.
            // askToInitializeJcr may also ask for the password of a new encryption key.
            askHttpBindAddressForJetty(context);
            askHttpPortForJetty(context);
            askWebContextRoot(context);
            askMinimumAmountOfThreads(context);
            askMaximumAmountOfThreads(context);
            askJcrRepositoryPath(context);
            askToInitializeJcr(context);
            askImportablePackagesPath(context);
        }

        // Generating the key and keystore, writing and reloading the configuration, and
        // initializing the repository all happen only inside this branch.
        if (reviewAndConfirm(context)) {
            SecretKey passwordEncryptionKey = null;
            // A new key is only requested by askToCreatePasswordEncryptionKey, which runs only
            // when JCR initialization was chosen. The keystore is then created in the conf
            // directory relative to the working directory; otherwise the key comes from the
            // keystore password option.
            if (context.isGeneratePasswordEncryptionKey()) {
                DeployitKeyStore.generateRandomKeyStore(new File("conf"), context.getPasswordEncryptionKeyPassword());
                passwordEncryptionKey = DeployitKeyStore.getPasswordEncryptionKey();
            } else {
                passwordEncryptionKey = DeployitKeys.getPasswordEncryptionKey(deployitOptions.getRepositoryKeystorePassword());
            }
            PasswordEncrypter.init(passwordEncryptionKey);

            System.out.println("Saving to " + DeployitConfiguration.DEFAULT_CONFIGURATION_FILE);
            DeployitConfiguration.writeConfiguration(context);
            System.out.println("Configuration saved.");
            // This runs when keystore generation was chosen in the full setup, or when an edited
            // configuration already carried the flag. Failures only print a warning, so the later
            // steps still run.
            if (context.isGenerateKeyStore()) {
                generateKeyStore(context);
            }
            // The saved configuration is loaded again before the repository is initialized, so
            // initialization runs after the configuration has been written and reloaded.
            DeployitConfiguration.load();
            if (context.isInitializeJcrRepository()) {
                initializeJcrRepository(context);
            }
            System.out.println("You can now start your Deployit server by executing the command server.cmd on Windows or server.sh on Unix.");
            System.out.println("Note: If your Deployit server is running please restart it.");
            System.out.println("Finished setup.");
        } else {
            System.out.println("Aborting setup.");
        }
    }

    /**
     * With a null stored root the prompt is ': ', and empty answers repeat until something is
     * typed.
     */
    private void askWebContextRoot(SetupContext context) {
        printEmptyLine();
        System.out.println("Enter the web context root where Deployit will run");
        String contextRoot = getStringResponse(context.getWebContextRoot());
        // A root typed without a leading slash gets one, so 'deployit' becomes '/deployit'.
        if (!contextRoot.startsWith("/")) {
            contextRoot = "/" + contextRoot;
        }
        context.setWebContextRoot(contextRoot);
    }

    /**
     * Adds default values for fields where it makes sense
     * (i.e. fields where user input is not always requested).
     */
    private void upgradeConfigurationWithDefaultValues(SetupContext context) {
        // Zero counts as unset, so an edited configuration that holds 0 threads also gets 3 and
        // 24.
        if (context.getMinThreads() == 0) {
            context.setMinThreads(3);
        }
        if (context.getMaxThreads() == 0) {
            context.setMaxThreads(24);
        }
        if (context.getImportablePackagesPath() == null) {
            context.setImportablePackagesPath("importablePackages");
        }
    }

    private void askMinimumAmountOfThreads(SetupContext context) {
        printEmptyLine();
        System.out.println("Enter the minimum number of threads the HTTP server should use (recommended: 3 per client, so 3 for single user usage)");
        int minThreads = 3;
        // A stored 0 means unset and 3 is offered instead; any stored positive count is offered as
        // it is.
        final int suppliedMinThreads = context.getMinThreads() == 0 ? minThreads : context.getMinThreads();
        context.setMinThreads(getValidIntegerResponse(suppliedMinThreads));
    }

    private void askMaximumAmountOfThreads(SetupContext context) {
        printEmptyLine();
        System.out.println("Enter the maximum number of threads the HTTP server should use (recommended :3 per client, so 24 for 8 concurrent users)");
        int maxThreads = 24;
        // As with the minimum, a stored 0 falls back to 24, and no check ties this value to the
        // minimum.
        final int suppliedMaxThreads = context.getMaxThreads() == 0 ? maxThreads : context.getMaxThreads();
        context.setMaxThreads(getValidIntegerResponse(suppliedMaxThreads));
    }

    /**
     * Every setDefaults value is applied first, then the file's properties are passed to
     * context.load. A defaults file that does not exist fails checkState with an
     * IllegalStateException before anything is written.
     */
    private void useDefaultValues(SetupContext context, String defaultsFile) {
        setDefaults(context);
        if(defaultsFile != null) {
            final File file = new File(defaultsFile);
            Preconditions.checkState(file.exists(), "The given file [%s] with defaults does not exist.", defaultsFile);
            Properties properties = new Properties();
            FileInputStream inStream = null;
            try {
                inStream = new FileInputStream(file);
                properties.load(inStream);
            } catch (IOException e) {
                throw new RuntimeException("Cannot load [" + file + "] to read defaults from.");
            } finally {
                // The stream is closed in finally so it is released whether load succeeds or
                // throws.
                Closeables.closeQuietly(inStream);
            }
            context.load(properties);
        }
    }

    /**
     * SSL, the keystore fields and the web context root are not set here, so they keep whatever
     * the context already holds.
     */
    private void setDefaults(SetupContext context) {
        context.setJcrRepositoryPath("repository");
        context.setHttpBindAddress("0.0.0.0");
        context.setHttpPort(4516);
        context.setImportablePackagesPath("importablePackages");
        context.setMinThreads(3);
        context.setMaxThreads(24);
        context.setAdminPassword("admin");
    }

    private boolean askDoYouWantToUseTheSimpleSetup() {
        printEmptyLine();
        System.out.println("Do you want to use the simple setup?");
        System.out.println("Default values are used for all properties. To make changes to the default properties, please answer no.");
        System.out.println("Options are yes or no.");
        return getBooleanResponse(true);
    }

    private boolean askToEnableSsl(SetupContext context) {
        printEmptyLine();
        System.out.println("Would you like to enable SSL?");
        System.out.println("Options are yes or no.");
        // A new configuration offers yes; otherwise the stored SSL flag is offered.
        boolean suppliedSsl = context.isNewConfiguration() || context.isSsl();
        context.setSsl(getBooleanResponse(suppliedSsl));
        return context.isSsl();
    }

    private boolean askToGenerateKeys(SetupContext context) {
        printEmptyLine();
        System.out.println("Would you like Deployit to generate a keystore with a self-signed certificate for you?");
        System.out.println("N.B.: Self-signed certificates do not work correctly with some versions of the Flash Player and some browsers!");
        System.out.println("Options are yes or no.");
        // The same rule as for SSL applies: yes for a new configuration, otherwise the stored
        // flag.
        boolean suppliedGenerateKeys = context.isNewConfiguration() || context.isGenerateKeyStore();
        context.setGenerateKeyStore(getBooleanResponse(suppliedGenerateKeys));
        return context.isGenerateKeyStore();
    }

    /**
     * These are used only when generation is chosen. generateKeyStore later creates the keystore
     * at this relative path with these two passwords.
     */
    private void setDefaultKeyStoreSettings(SetupContext context) {
        context.setKeyStorePath("conf/keystore.jks");
        context.setKeyStorePassword("storesecret");
        context.setKeyStoreKeyPassword("keysecret");
    }

    private void askKeyStoreSettings(SetupContext context) {
        printEmptyLine();
        System.out.println("What is the path to the keystore?");
        // A new configuration offers an empty default, so the prompt shows '[]: ' and pressing
        // Enter stores an empty string. For an edited configuration whose value is null, empty
        // answers are asked again.
        String suppliedKeyStorePath = context.isNewConfiguration() ? "" : context.getKeyStorePath();
        context.setKeyStorePath(getStringResponse(suppliedKeyStorePath));

        printEmptyLine();
        System.out.println("What is the password to the keystore?");
        String suppliedKeyStorePassword = context.isNewConfiguration() ? "" : context.getKeyStorePassword();
        context.setKeyStorePassword(getStringResponse(suppliedKeyStorePassword));

        printEmptyLine();
        System.out.println("What is the password to the key in the keystore?");
        String suppliedKeyStoreKeyPassword = context.isNewConfiguration() ? "" : context.getKeyStoreKeyPassword();
        context.setKeyStoreKeyPassword(getStringResponse(suppliedKeyStoreKeyPassword));
    }

    private void askHttpBindAddressForJetty(SetupContext context) {
        printEmptyLine();
        System.out.println("What http bind address would you like the server to listen on?");
        // nullToEmpty makes both null and an empty stored address fall back to 0.0.0.0.
        final String defaultAddress = Strings.nullToEmpty(context.getHttpBindAddress()).isEmpty() ? "0.0.0.0" : context.getHttpBindAddress();
        context.setHttpBindAddress(getStringResponse(defaultAddress));
    }

    private void askHttpPortForJetty(SetupContext context) {
        printEmptyLine();
        System.out.println("What http port number would you like the server to listen on?");
            // With SSL the suggested port is 4517, without it 4516; a nonzero stored port takes
            // precedence over both.
            final int defaultPort = context.isSsl() ? 4517 : 4516;
        final int suppliedPort = context.getHttpPort() == 0 ? defaultPort : context.getHttpPort();
            context.setHttpPort(getValidIntegerResponse(suppliedPort));
        }

    private void askImportablePackagesPath(SetupContext context) {
        printEmptyLine();
        System.out.println("Where would you like Deployit to import packages from?");
        // The non-empty helper is used, so the import path can never end up blank.
        String suppliedApplicationImportPath = context.getImportablePackagesPath() == null ? "importablePackages" : context.getImportablePackagesPath();
        context.setImportablePackagesPath(getValidNotEmptyStringResponse(suppliedApplicationImportPath));
    }

    /**
     * The default is yes, so pressing Enter keeps the existing file and edits it.
     */
    private boolean askDoYouWantToEditTheExistingConfiguration(SetupContext context) {
        printEmptyLine();
        System.out.println("An existing configuration was found. Do you want to edit it?");
        System.out.println("Options are yes or no. (selecting no will create an empty configuration)");
        boolean useOldConfig = getBooleanResponse(true);
        if (useOldConfig) {
            System.out.println("Editing the exisiting configuration.");
        } else {
            System.out.println("Starting configuration from scratch.");
        }
        return useOldConfig;
    }

    private void askJcrRepositoryPath(SetupContext context) {
        printEmptyLine();
        System.out.println("Where would you like Deployit to store the JCR repository?");
        final String path = context.getJcrRepositoryPath() == null ? "repository" : context.getJcrRepositoryPath();
        final String userEnteredRepoPath = getValidNotEmptyStringResponse(path);
        context.setJcrRepositoryPath(convertAbsolutePathToFileUrlIfNeeded(userEnteredRepoPath));
    }

    private String convertAbsolutePathToFileUrlIfNeeded(String path) {
        // The length check comes first so charAt(2) cannot go out of range. 'C:' alone and
        // forward-slash forms such as 'C:/repo' are therefore left unchanged.
        if (path.startsWith("/") || path.length() >= 3 && path.charAt(1) == ':' && path.charAt(2) == '\\') {
            return "file://" + path;
        }
        return path;
    }

    private boolean askToInitializeJcr(SetupContext context) {
        printEmptyLine();
        System.out.println("Do you want Deployit to initialize the JCR repository?");
        System.out.println("Options are yes or no.");
        // New configurations default to initializing, existing ones to not initializing.
        // Initialization deletes the repository home, so with an existing configuration pressing
        // Enter leaves the stored repository in place.
        if (context.isNewConfiguration()) {
            context.setInitializeJcrRepository(getBooleanResponse(true));
        } else {
            context.setInitializeJcrRepository(getBooleanResponse(false));
        }
        if (context.isInitializeJcrRepository()) {
            System.out.println("Deployit will initialize the JCR repository.");
            askToCreatePasswordEncryptionKey(context);
        } else {
            System.out.println("Deployit will NOT initialize the JCR repository.");
        }
        return context.isInitializeJcrRepository();
    }

    private boolean askToCreatePasswordEncryptionKey(SetupContext context) {
        printEmptyLine();
        System.out.println("The password encryption key protects the passwords stored in the repository. ");
        System.out.println("Do you want to generate a new password encryption key?");
        System.out.println("Options are yes or no.");
        // The default is yes. On no, the encryption key password is left unset, and run() later
        // takes the key from the keystore password option.
        boolean createNew = getBooleanResponse(true);
        context.setGeneratePasswordEncryptionKey(createNew);
        if (createNew) {
            System.out.println("The password encryption key is optionally secured by a password.");
            System.out.println("Please enter the password you wish to use. (Use an empty password to avoid a password prompt when starting Deployit.)");
            // The password read here becomes the keystore password passed to
            // generateRandomKeyStore in run().
            String password = getConfirmedPassword();
            context.setPasswordEncryptionKeyPassword(password);
        }
        return createNew;
    }

    private boolean reviewAndConfirm(SetupContext context) {
        printEmptyLine();
        System.out.println("Do you agree with the following settings for Deployit and would you like to save them?");
        System.out.println("Changes will be saved in deployit.conf");
        System.out.println("\tSSL will be " + (context.isSsl() ? "enabled" : "disabled"));
        if (context.isSsl()) {
            if (context.isGenerateKeyStore()) {
                System.out.println("\tKeystore will be generated");
            } else {
                System.out.println("\tKeystore path is " + context.getKeyStorePath());
                System.out.println("\tKeystore password is " + context.getKeyStorePassword());
                System.out.println("\tKeystore key password is " + context.getKeyStoreKeyPassword());
            }
        }

        System.out.println("\tHTTP bind address is " + context.getHttpBindAddress());

        System.out.println("\tHTTP port is " + context.getHttpPort());

        System.out.println("\tContext root is " + context.getWebContextRoot());

        System.out.println("\tHTTP server will use a minimum of " + context.getMinThreads() + " and a maximum of " + context.getMaxThreads() + " threads");

        try {
            // The home is resolved only to show its absolute path. An IOException is rethrown
            // unchecked and ends the setup before anything is saved.
            System.out.println("\tJCR repository home is at " + resolveRepositoryHome(context).getFile().getAbsolutePath());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (context.isInitializeJcrRepository()) {
            System.out.println("\tJCR repository will be initialized.");
            System.out.println("\tTask recovery file will be deleted");
        }
        if (context.isGeneratePasswordEncryptionKey()) {
            System.out.println("\tPassword encryption key will be generated.");
        }
        System.out.println("\tApplication import location is " + context.getImportablePackagesPath());
        // The default is yes, so pressing Enter at the summary saves the settings.
        return getBooleanResponse(true);
    }

    /**
     * Creates a self-signed RSA key under alias jetty, valid for 366 days, by running the keytool
     * program as a child process. Any failure, including a nonzero exit, is printed as a warning
     * instead of being thrown.
     */
    private void generateKeyStore(SetupContext context) {
        final String keyAlgorithm = "RSA";
        final String keyStoreKeyAlias = "jetty";
        final String dname = "CN=localhost,O=Deployit,C=NL";

        try {
            File keyStoreFile = new File(context.getKeyStorePath());
            if (keyStoreFile.exists()) {
                System.out.println("Existing keystore " + context.getKeyStorePath() + " deleted.");
                keyStoreFile.delete();
            }
            System.out.println("Generating keystore...");
            // JKS, since keytool's default PKCS12 ignores -keypass and the key would not open with the key password.
            String[] keytoolArgs = new String[]{
                    "keytool", "-genkey", "-keyalg", keyAlgorithm, "-storetype", "JKS", "-keystore",
                    context.getKeyStorePath(), "-storepass", context.getKeyStorePassword(),
                    "-alias", keyStoreKeyAlias,
                    "-keypass", context.getKeyStoreKeyPassword(),
                    "-validity", "366", "-dname", dname};
            // The arguments are passed as an array, so the dname with its commas and any password
            // with spaces each stay one argument. keytool is looked up by the operating system.
            Process process = Runtime.getRuntime().exec(keytoolArgs);
            // Both output streams are drained on their own threads so that keytool is not blocked
            // by a full pipe while waitFor waits.
            Thread outputThread = new Thread(new InputStreamToOutputStream(process.getInputStream(), System.out));
            outputThread.start();
            Thread errorThread = new Thread(new InputStreamToOutputStream(process.getErrorStream(), System.err));
            errorThread.start();
            int exitValue;
            try {
                exitValue = process.waitFor();
            } catch (InterruptedException exc) {
                // Interruption and a nonzero exit are both turned into IOException so the single
                // catch below reports either as a warning.
                throw new IOException(exc.toString());
            }
            if (exitValue != 0) {
                throw new IOException("keytool exited with status code " + exitValue);
            }
            System.out.println("Keystore generated.");
        } catch (IOException exc) {
            System.err.println("WARNING: Could not generate keystore " + context.getKeyStorePath() + ": " + exc.toString());
        }
    }

    /**
     * Copies one stream to another until the end of the stream, as a Runnable for a background
     * thread. Copy errors end the copy without any message.
     */
    private static class InputStreamToOutputStream implements Runnable {
        private InputStream in;
        private OutputStream out;

        public InputStreamToOutputStream(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        public void run() {
            try {
                ByteStreams.copy(in, out);
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Wipes and recreates the home directory, then builds a Jackrabbit factory bean from the
     * classpath configuration with auto-initialize on. afterPropertiesSet runs and the bean is
     * destroyed right away, and finally recovery.dat is removed.
     */
    private void initializeJcrRepository(SetupContext context) {
        final Resource homeDirResource = resolveRepositoryHome(context);
        cleanUpAndReinitializeRepositoryHome(homeDirResource);

        JackrabbitRepositoryFactoryBean repositoryFactoryBean = new JackrabbitRepositoryFactoryBean();
        repositoryFactoryBean.setConfiguration(new ClassPathResource("jackrabbit-repository.xml"));
        repositoryFactoryBean.setHomeDir(homeDirResource);
        repositoryFactoryBean.setAutoInitialize(true);
        try {
            repositoryFactoryBean.afterPropertiesSet();
        } catch (Exception exc) {
            throw new RuntimeException("Cannot initialize JCR repository", exc);
        }
        repositoryFactoryBean.destroy();
        System.out.println("JCR repository initialized.");
        deleteTaskRecoveryFile();
    }

    private Resource resolveRepositoryHome(final SetupContext context) {
        Resource resource;
        if (context.getJcrRepositoryPath().startsWith("file://")) {
            try {
                resource = new UrlResource(context.getJcrRepositoryPath());
            } catch (MalformedURLException e) {
                throw new RuntimeException("JCR Repository path is a malformed url. " + context.getJcrRepositoryPath());
            }
        } else {
            resource = new FileSystemResource(context.getJcrRepositoryPath());
        }
        return resource;
    }

    private void cleanUpAndReinitializeRepositoryHome(Resource repoHomeResource) {
        File repositoryHome = null;
        try {
            repositoryHome = repoHomeResource.getFile();
        } catch (IOException e) {
            throw new RuntimeIOException("Problem resolving absolute path to JCR repository at " + repoHomeResource.getFilename(), e);
        }
        // An existing repository directory is removed recursively, so all of its content is lost.
        if (repositoryHome.exists()) {
            System.out.println("Deleting JCR repository at " + repositoryHome);
            try {
                GuavaFiles.deleteRecursively(repositoryHome);
            } catch (IOException exc) {
                throw new RuntimeIOException("Cannot delete JCR repository at " + repositoryHome, exc);
            }
        }
        System.out.println("Creating JCR repository at " + repositoryHome);
        // The directory was just deleted or never existed, so false from mkdirs means creation
        // failed and is raised as an error.
        boolean created = repositoryHome.mkdirs();
        if(!created) {
            throw new RuntimeIOException("Unknown error occured while creating JCR repository at " + repoHomeResource);
        }
    }

    private void deleteTaskRecoveryFile() {
        // recovery.dat is resolved against the working directory. A missing file is ignored, and a
        // failed delete only prints to stderr.
        File taskRecoveryFile = new File("recovery.dat");
        if (taskRecoveryFile.exists()) {
            if (taskRecoveryFile.delete()) {
                System.out.println("Task recovery file deleted");
            } else {
                System.err.println("Couldn't delete the task recovery file");
            }
        }
    }

    private void printEmptyLine() {
        System.out.println("");
    }

    /**
     * Reads one trimmed line from standard input. Typing exitsetup at any prompt, or the end of
     * input, ends the whole process with status 1, so nothing answered so far is saved.
     */
    private String read() {
        try {
            String line = stdin.readLine();
            // end of input: no prompt can be answered any more
            if (line == null) {
                line = EXITSETUP_KEYWORD;
            }

            String value = line.trim();
            if (EXITSETUP_KEYWORD.equals(value)) {
                System.out.println("Exiting setup.");
                System.exit(1);
            }
            return value;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Loops until the input is blank, yes or no, in any letter case. Blank returns the default
     * shown in brackets, for example '[yes]: ' returns true.
     */
    private boolean getBooleanResponse(boolean defaultValue) {
        final String prompt = determinePrompt(defaultValue ? "yes" : "no");

        while (true) {
            System.out.print(prompt);
            String value = read();
            if ("".equals(value)) {
                return defaultValue;
            } else if ("yes".equalsIgnoreCase(value)) {
                return true;
            } else if ("no".equalsIgnoreCase(value)) {
                return false;
            }
            System.out.println("Illegal value specified, type yes or no.");
        }
    }

    /**
     * An empty answer takes the default. The prompt repeats only when both the answer and the
     * default are empty, as with a null or '' default.
     */
    private String getValidNotEmptyStringResponse(String defaultValue) {
        final String prompt = determinePrompt(defaultValue);
        while (true) {
            System.out.print(prompt);
            String value = read();
            if ("".equals(value) && defaultValue != null) {
                value = defaultValue;
            }
            if (!"".equals(value) && value != null) {
                return value;
            }
            System.out.println("Value cannot be empty.");
        }
    }

    /**
     * Unlike the non-empty variant, an empty default is a valid result. Only a null default
     * together with an empty answer asks again.
     */
    private String getStringResponse(String defaultValue) {
        final String prompt = determinePrompt(defaultValue);
        String value;
        do {
            System.out.print(prompt);
            value = read();
            if ("".equals(value)) {
                value = defaultValue;
            }
        } while (value == null);
        return value;
    }

    private String getConfirmedPassword() {
        String password = null;
        while (true) {
            password = getPasswordResponse("New password: ");
            // The password must be empty or at least 6 characters: 'abc' is rejected, while ''
            // goes on to the retype prompt, where it must be entered empty again to match.
            if (password.isEmpty() || password.length() >= 6) {
                String retypedPassword = getPasswordResponse("Re-type password: ");
                if (password.equals(retypedPassword)) {
                    break;
                } else {
                    printEmptyLine();
                    System.err.println("The passwords do not match. Please try again.");
                }
            } else {
                System.err.println("Password is shorter than 6 characters, please try again.\n");
            }
        }
        return password;
    }

    private String getPasswordResponse(String prompt) {
        // This reads without echo from the process console, not from the shared reader, so
        // exitsetup is not recognized at password prompts.
        char[] password = System.console().readPassword(prompt);
        return new String(password);
    }

    /**
     * An empty answer takes the default. '0' and '-5' are rejected as not positive; 'abc' and
     * numbers beyond the int range fail parseInt and are asked again.
     */
    private int getValidIntegerResponse(int defaultValueAsAnInt) {
        final String defaultValue = Integer.toString(defaultValueAsAnInt);
        final String prompt = determinePrompt(defaultValue);

        String value;
        while (true) {
            System.out.print(prompt);
            value = read();
            if ("".equals(value)) {
                value = defaultValue;
            }
            try {
                int returnedValue = Integer.parseInt(value);
                if (returnedValue <= 0) {
                    System.out.println("Illegal value specified. Number must be larger then 0.");
                } else {
                    return returnedValue;
                }
            } catch (NumberFormatException nfe) {
                System.out.println("Illegal value specified. Must be a number.");
            }
        }
    }

    /**
     * A null default shows ': ' with no suggestion, while an empty default shows '[]: '.
     */
    private String determinePrompt(String defaultValue) {
        String prompt;
        if (defaultValue != null) {
            prompt = "[" + defaultValue + "]: ";
        } else {
            prompt = ": ";
        }
        return prompt;
    }

}
