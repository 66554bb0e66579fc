package com.torrotro.deployit.jcr;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Work done in a JCR session handed out by {@link JcrTemplate}.
 */
public interface JcrCallback<T> {

    T doInJcr(Session session) throws RepositoryException;
}
