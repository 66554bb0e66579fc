/*
 * Turns a DeployitException thrown from a REST call into an HTTP response. The status comes from
 * the HttpResponseCodeResult annotation on the exception's class, or is 500 when that annotation
 * is absent. The body is the exception's entity serialized to XML by XStream, or otherwise all the
 * exception's messages as plain text. The inherited checkWhetherWeHideInternals may supply the
 * whole response instead; otherwise headers tell the client the exception type, the request path
 * and whether the body is an entity.
 */
package com.torrotro.deployit;

import com.torrotro.deployit.core.rest.resteasy.PathInterceptor;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;
import com.torrotro.xltype.serialization.xstream.XStreamReaderWriter;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.springframework.stereotype.Component;

@Provider
@Component
public class DeployitExceptionMapper extends ClosingExceptionMapper<DeployitException> implements ExceptionMapper<DeployitException> {

    @Override
    public Response handleException(DeployitException exception) {
        logger.info("Intercepting DeployitException", exception);

        HttpResponseCodeResult annotation = exception.getClass().getAnnotation(HttpResponseCodeResult.class);
        int status = 500;
        if (annotation != null) {
            status = annotation.statusCode();
        }

        String content;
        if (exception.hasEntity()) {
            content = XStreamReaderWriter.getConfiguredXStream().toXML(exception.getEntity());
        } else {
            content = Exceptions.getAllMessages(exception);
        }
        // A non-null result is returned as it is, so none of the X- headers below are added to it.
        Response resp = checkWhetherWeHideInternals(status, exception, content);
        if (resp != null) {
            return resp;
        }

        ResponseBuilder response = Response.status(status);

        // for the client to know we issued the exception.
        response.header("X-Deployit-Exception", "true");
        response.header("X-Exception-Type", exception.getClass().getName());

        response.header("X-Path", PathInterceptor.PATH.get());
        
        // This repeats the hasEntity test that chose the content above, so the media type always
        // matches the body: XML for a serialized entity, plain text for messages.
        if (exception.hasEntity()) {
            response.type(MediaType.APPLICATION_XML);
            response.header("X-Entity", "true");
        } else {
            response.type(MediaType.TEXT_PLAIN);
        }
        
        response.entity(content);
        return response.build();
    }
}
