/*
 * Renders the Jetty error page and replaces only the 402 response with a fixed HTML page about a
 * license problem; every other status goes to the default ErrorHandler rendering. The 402 page is
 * read once from a classpath resource beside this class and cached in a field. If that resource is
 * absent or unreadable, a built-in HTML string is cached instead, and every later 402 response
 * reuses whichever text was stored first.
 */
package com.torrotro.deployit;

import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;

import org.mortbay.jetty.handler.ErrorHandler;

public class CustomErrorHandler extends ErrorHandler {
    /**
     * Cached 402 page body. It is null until the first 402 response triggers loading, and after
     * that it is never reset.
     */
    private String licenseMissingPage = null;

    @Override
    public void handleErrorPage(HttpServletRequest request, Writer writer, int code, String message) throws IOException {
        if (code != 402) {
            super.handleErrorPage(request, writer, code, message);
            return;
        }

        if (licenseMissingPage == null) {
            loadMissingLicensePageContents();
        }

        writer.write(licenseMissingPage);
    }

    private void loadMissingLicensePageContents() {
        try {
            // The name is resolved relative to this class's package, so the file must sit next to
            // the class on the classpath. A missing resource makes getResourceAsStream return
            // null, and the reader constructor then throws NullPointerException, which is caught
            // below.
            InputStream inputStream = this.getClass().getResourceAsStream("error402page.html");
            licenseMissingPage = CharStreams.toString(new InputStreamReader(inputStream));
        } catch (IOException e) {
            useDefaultLicensePageContents();
        } catch (NullPointerException e) {
            useDefaultLicensePageContents();
        }
    }

    private void useDefaultLicensePageContents() {
        licenseMissingPage = "<html>\n" +
                "    <body>\n" +
                "    This Deployit server will not function due to a license problem. Either it could not be found,\n" +
                "    it was not properly readable, or it has expired. See the deployit log files for more information.\n" +
                "<br/><br/>\n" +
                "    If you would like to continue using Deployit, please contact your TorroTro sales\n" +
                "    representative for a new license.\n" +
                "<br/><br/>\n" +
                "    Regards,<br/>\n" +
                "    the TorroTro team\n" +
                "    </body>\n" +
                "</html>";


    }
}
