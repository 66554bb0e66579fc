package com.torrotro.deployit;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the server's exception mappers: the response for an exception comes from {@link #handleException}.
 */
public abstract class ClosingExceptionMapper<T extends Throwable> implements ExceptionMapper<T> {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public Response toResponse(T exception) {
        return handleException(exception);
    }

    protected abstract Response handleException(T exception);

    /**
     * A response that replaces the detailed one when a server's internals are to be hidden from clients, else null.
     * This server shows its errors to its clients, so the detailed response is always used.
     */
    protected Response checkWhetherWeHideInternals(int status, Throwable exception, String content) {
        return null;
    }
}
