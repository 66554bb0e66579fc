/*
 * Reads the license once, when the filter starts, and then gates every request on it. A read
 * failure is only logged and leaves license null, so the server still starts but every request is
 * answered 402. A license that was read is checked against the current time on each request, so
 * the server starts refusing once it lapses, without a restart.
 */
package com.torrotro.license.filter;

import com.torrotro.license.InvalidLicenseException;
import com.torrotro.license.LicenseReader;
import com.torrotro.license.UnableToValidateLicenseException;
import com.torrotro.license.v1.License;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lets requests through only while the server has a valid license: conf/deployit-license.lic, signed for
 * {@link LicenseReader#PUB_KEY} and not expired. Otherwise every request is answered 402 Payment Required.
 */
public class LicenseCheckFilter implements Filter {

    static final File LICENSE_FILE = new File("conf", "deployit-license.lic");

    private static final int PAYMENT_REQUIRED = 402;

    /**
     * Written only by init; null means no usable license was read.
     */
    private License license;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        try {
            license = LicenseReader.readLicense(LICENSE_FILE);
            logger.info("Licensed to {}", license.getLicensedTo());
        } catch (InvalidLicenseException e) {
            logger.error("No valid license: {}", e.getMessage());
        } catch (UnableToValidateLicenseException e) {
            // The cause is passed as the throwable, so its stack trace is logged too.
            logger.error("The license could not be checked: " + e.getMessage(), e.getCause());
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (license == null) {
            ((HttpServletResponse) response).sendError(PAYMENT_REQUIRED);
            return;
        }
        // This check runs on every request, so a running server stops serving once the license
        // expires, and the error is logged for each refused request.
        if (license.isExpired(new Date())) {
            logger.error("The license has expired.");
            ((HttpServletResponse) response).sendError(PAYMENT_REQUIRED);
            return;
        }
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }

    private static final Logger logger = LoggerFactory.getLogger(LicenseCheckFilter.class);
}
