package com.torrotro.deployit.jcr;

import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import com.torrotro.deployit.engine.spi.exception.DeployitException;

/**
 * Runs {@link JcrCallback}s in a JCR session. After {@link #login()} all callbacks share the session opened there;
 * otherwise each call logs in and out on its own. Repository failures come out as {@link DeployitException}.
 */
public class JcrTemplate {

    static final String USER = "admin";
    static final String PASSWORD = "admin";

    private final Repository repository;
    private Session session;

    public JcrTemplate(Repository repository) {
        this.repository = repository;
    }

    public void login() {
        try {
            session = newSession();
        } catch (RepositoryException e) {
            throw new DeployitException(e, "Cannot log into the JCR repository");
        }
    }

    public <T> T execute(JcrCallback<T> callback) {
        Session current = session;
        try {
            if (current != null) {
                return callback.doInJcr(current);
            }
            current = newSession();
            try {
                return callback.doInJcr(current);
            } finally {
                current.logout();
            }
        } catch (RepositoryException e) {
            throw new DeployitException(e, "JCR repository failure: %s", e.getMessage());
        }
    }

    private Session newSession() throws RepositoryException {
        return repository.login(new SimpleCredentials(USER, PASSWORD.toCharArray()));
    }
}
