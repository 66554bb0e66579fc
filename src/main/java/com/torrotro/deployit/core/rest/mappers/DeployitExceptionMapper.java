/*
 * Turns a DeployitException thrown during a REST call into an HTTP response. It logs the
 * exception, takes the status code from the exception class's annotation, builds a text or XML
 * body, and then lets the parent mapper return its own response when internals are hidden.
 * Otherwise it picks the body format from the request's Accept-Type or Accept header: a
 * Java-serialized exception, the entity as JSON, the entity as XML, or plain-text messages. CDATA
 * wrapping of plain messages is switched on per thread through the static setter before an
 * exception reaches the mapper.
 */
package com.torrotro.deployit.core.rest.mappers;

import ai.digital.configuration.central.deploy.ClientProperties;

import com.thoughtworks.xstream.XStream;
import com.torrotro.deployit.core.rest.resteasy.PathInterceptor;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;
import com.torrotro.deployit.engine.spi.exception.SuppressStackTrace;
import com.torrotro.xltype.serialization.xstream.XStreamReaderWriter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Maps {@link DeployitException}s to simple Response codes. In the case of
 * exceptions with an associated Entity (a deployit-type), the entity is
 * returned as an application/xml message, or as JSON when the client accepts it.
 */
@Provider
@Component
public class DeployitExceptionMapper extends ClosingExceptionMapper<DeployitException> implements ExceptionMapper<DeployitException> {

    /**
     * Holds a per-thread flag; an unset value is treated the same as false in getContent.
     */
    private static final ThreadLocal<Boolean> doCDataWrapping = new ThreadLocal<>();
    private static final String logMsg = "Intercepting DeployitException";

    /**
     * @param doCDataWrapping <code>boolean</code> whether we should CDATA wrap
     *                        the string for a non-DeployitType that is send
     */
    public static void doCDataWrapping(boolean doCDataWrapping) {
        // Sets the flag only for the calling thread, so it affects only exceptions mapped later on
        // that same thread.
        DeployitExceptionMapper.doCDataWrapping.set(doCDataWrapping);
    }

    @Context
    private HttpServletRequest request;
    private final XStream xStream;

    @Autowired
    public DeployitExceptionMapper(ClientProperties config) {
        this(XStreamReaderWriter.getConfiguredXStream(), config);
    }

    public DeployitExceptionMapper(XStream xStream, ClientProperties config) {
        // The parent class gets the hide-internals flag, and checkWhetherWeHideInternals relies on
        // that flag.
        super(config.hideInternals());
        this.xStream = xStream;
    }

    /**
     * Constructs a Response. If the client asks for a binary exception, the
     * serialized exception is returned. If the exception has an associated entity,
     * the entity is returned as JSON or as an application/xml response, otherwise
     * all the messages in the exception are returned within the response body.
     */
    @Override
    public Response handleException(DeployitException exception) {
        handleLogging(exception);
        int status = getResponseStatus(exception);
        String content = getContent(exception);
        // A non-null result here replaces everything below, so none of the X-headers or content
        // negotiation apply to that response.
        Response resp = checkWhetherWeHideInternals(status, exception, content);

        if (resp != null) return resp;

        Response.ResponseBuilder response = Response.status(status);
        response.header("X-Deployit-Exception", "true");

        response.header("X-Exception-Type", exception.getClass().getName());
        response.header("X-Path", PathInterceptor.PATH.get());

        List<MediaType> acceptHeaders = determineAcceptMediaType();

        // Matches a media-type parameter such as "application/octet-stream;xl-exception=binary",
        // which takes priority over entity handling.
        if (acceptHeaders.stream().anyMatch( h -> "binary".equals(h.getParameters().get("xl-exception")))) {
            response.entity(new ByteArrayInputStream(toBytes(exception)));
            response.type("application/octet-stream");
        } else if (exception.hasEntity()) {
            if (acceptHeaders.stream().anyMatch(MediaType.APPLICATION_JSON_TYPE::isCompatible)) {
                response.entity(DeployitExceptionHandler.getJsonEntity(exception));
            } else {
                response.entity(content);
                response.type(MediaType.APPLICATION_XML);
            }
            response.header("X-Entity", "true");
        } else {
            response.entity(content);
            response.type(MediaType.TEXT_PLAIN);
        }
        return response.build();
    }

    private byte[] toBytes(DeployitException exception) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new ObjectOutputStream(out).writeObject(exception);
            return out.toByteArray();
        } catch (IOException e) {
            // Wraps the checked IOException so callers do not have to declare it; the request then
            // fails with an unchecked exception instead of this response.
            throw new RuntimeException(e);
        }
    }

    protected List<MediaType> determineAcceptMediaType() {
        // A single non-standard Accept-Type header takes precedence over Accept.
        if (request.getHeader("Accept-Type") != null) {
            return Collections.singletonList(MediaType.valueOf(request.getHeader("Accept-Type")));
        } else if (request.getHeaders("Accept") != null) {
            // Every Accept header is split on commas, so "application/json, text/plain" becomes
            // two media types and any one of them can trigger a branch.
            return Collections.list(request.getHeaders("Accept")).stream()
                    .flatMap(h -> Arrays.stream(h.split(",")))
                    .map(val -> MediaType.valueOf(val.trim()))
                    .collect(Collectors.<MediaType>toList());
        } else {
            // Falls back to XML when the container returns no Accept headers at all.
            return Collections.singletonList(MediaType.APPLICATION_XML_TYPE);
        }
    }

    private String getContent(DeployitException exception) {
        String content;
        if (exception.hasEntity()) {
            // An entity is always rendered as XStream XML, even when the response will send JSON
            // instead.
            content = xStream.toXML(exception.getEntity());
        } else {
            content = Exceptions.getAllMessages(exception);
            Boolean wrap = doCDataWrapping.get();
            if (wrap != null && wrap.booleanValue()) {
                // Any "]]>" inside the messages is replaced with "___" so that it cannot end the
                // CDATA section early; for example, "a]]>b" becomes "<![CDATA[a___b]]>".
                content = "<![CDATA[" + content.replace("]]>", "___") + "]]>";
            }
        }
        return content;
    }

    private void handleLogging(DeployitException exception) {
        SuppressStackTrace annotation = exception.getClass().getAnnotation(SuppressStackTrace.class);
        // The message is always logged at info level; the annotation only decides the level of the
        // stack trace.
        logger.info(exception.getMessage());
        if (annotation != null && annotation.suppressStackTrace()) {
            logger.trace(logMsg, exception);
        } else {
            logger.info(logMsg, exception);
        }
    }

    private int getResponseStatus(DeployitException exception) {
        HttpResponseCodeResult annotation = exception.getClass().getAnnotation(HttpResponseCodeResult.class);
        // Exception classes without HttpResponseCodeResult map to 500.
        int status = 500;
        if (annotation != null) {
            status = annotation.statusCode();
        }
        return status;
    }
}
