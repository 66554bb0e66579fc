/*
 * Wraps a response so that body output is framed by response and entity tags and the status is
 * reported inside the body. The wrapped response's output stream is captured once, and the
 * preamble, the downstream body and the postamble all go through that stream. Status setters
 * record the original code in a header and in the postamble. They pass error codes and 204 on as
 * 200.
 */
package com.torrotro.deployit.jetty;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A response wrapper which adds required pre and post information to the output stream
 */
public class FlexRestCompatibilityServletResponse extends HttpServletResponseWrapper {

    /**
     * Starts at 200, so the postamble reports 200 when nothing ever sets a status.
     */
    private int status = HttpServletResponse.SC_OK;
    private ServletOutputStream outputStream;

    public FlexRestCompatibilityServletResponse(HttpServletResponse response) throws IOException {
        super(response);
        outputStream = response.getOutputStream();
    }

    public void writePreamble() throws IOException {
        outputStream.println("<response>");
        outputStream.println("<entity>");
    }

    public void writePostamble() throws IOException {
        outputStream.println("</entity>");
        outputStream.println(String.format("<status>%d</status>", status));
        outputStream.println("</response>");
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        // Hands out the stream captured at construction, so body bytes land between the preamble
        // and the postamble.
        return outputStream;
    }

    @Override
    public void reset() {
        // Resetting clears the buffered output, including the preamble, so the preamble is written
        // again afterwards.
        super.reset();
        try {
            writePreamble();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write flex compatibility preamble after resetting response.", e);
        }
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        // The new writer does not flush automatically, so its text reaches the stream only once it
        // is flushed or closed.
        return new PrintWriter(outputStream);
    }

    @Override
    public void setStatus(int statusCode) {
        super.setStatus(determineCorrectStatusCode(statusCode));
    }

    private int determineCorrectStatusCode(int statusCode) {
        // Uses addHeader, so repeated status calls add further header values rather than replacing
        // earlier ones.
        addHeader(FlexRestCompatibilityFilter.X_ORIGINAL_STATUS_HEADER, Integer.toString(statusCode));
        status = statusCode;
        // For example, sendError(404) adds the header value 404 and records 404 for the postamble,
        // but sends 200. A 201 passes through unchanged.
        if (statusCode < 400 && statusCode != HttpServletResponse.SC_NO_CONTENT) {
            return statusCode;
        } else {
            // error codes and 204 are reported as 200; the original code is kept in a header
            logger.info("Hiding status code {} with {}", statusCode, HttpServletResponse.SC_OK);
            return HttpServletResponse.SC_OK;
        }

    }

    @Override
    public void setStatus(int statusCode, String message) {
        super.setStatus(determineCorrectStatusCode(statusCode), message);
    }

    @Override
    public void sendError(int statusCode) throws IOException {
        super.sendError(determineCorrectStatusCode(statusCode));
    }

    @Override
    public void sendError(int statusCode, String msg) throws IOException {
        super.sendError(determineCorrectStatusCode(statusCode), msg);
    }

    private static final Logger logger = LoggerFactory.getLogger(FlexRestCompatibilityServletResponse.class);
}
