package com.torrotro.deployit;

/**
 * The command-line options of server.sh, as parsed by {@link Main}.
 */
public class DeployitOptions {

    private boolean setup;
    private boolean reinitialize;
    private boolean force;
    private boolean recovery;
    private String defaultsFile;
    private String repositoryKeystorePassword;

    public boolean isSetup() {
        return setup;
    }

    public void setSetup(boolean setup) {
        this.setup = setup;
    }

    public boolean isReinitialize() {
        return reinitialize;
    }

    public void setReinitialize(boolean reinitialize) {
        this.reinitialize = reinitialize;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public boolean isRecovery() {
        return recovery;
    }

    public void setRecovery(boolean recovery) {
        this.recovery = recovery;
    }

    /**
     * The properties file whose values -reinitialize writes over the defaults; null when not given.
     */
    public String getDefaultsFile() {
        return defaultsFile;
    }

    public void setDefaultsFile(String defaultsFile) {
        this.defaultsFile = defaultsFile;
    }

    /**
     * The password of the key store under conf/ that holds the password encryption key; null when not given.
     */
    public String getRepositoryKeystorePassword() {
        return repositoryKeystorePassword;
    }

    public void setRepositoryKeystorePassword(String repositoryKeystorePassword) {
        this.repositoryKeystorePassword = repositoryKeystorePassword;
    }
}
