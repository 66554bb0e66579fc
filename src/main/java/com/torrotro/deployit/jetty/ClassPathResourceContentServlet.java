/*
 * Servlet that maps each GET path onto a classpath resource under a fixed package prefix and
 * streams it back, looking resources up through the servlet class's own class loader. doGet builds
 * the path and rejects '..' segments and backslashes; it then serves a file, redirects a directory
 * URL that lacks a trailing slash, serves the directory's welcome file, renders an HTML listing,
 * or answers 403. Directories are recognised both on disk (file: URLs) and inside jars, and the
 * listing reads whichever of the two backs the URL.
 */
package com.torrotro.deployit.jetty;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.google.common.io.ByteStreams;

/**
 * Serves static files from a package on the classpath: the request path /a/b.html is the resource
 * {@code <package>/a/b.html}. A directory is answered with its index.html; without one, with a listing of its entries
 * if the init parameter dirAllowed is true (the default), else with 403.
 */
@SuppressWarnings("serial")
public class ClassPathResourceContentServlet extends HttpServlet {

    private static final String WELCOME_FILE = "index.html";

    /**
     * Prefix of every resource name; the request path always starts with '/', so "web" and
     * /a/b.html give web/a/b.html.
     */
    private final String classpathPackage;

    /**
     * True until init reads the dirAllowed parameter.
     */
    private boolean dirAllowed = true;

    public ClassPathResourceContentServlet(String classpathPackage) {
        this.classpathPackage = classpathPackage;
    }

    @Override
    public void init() throws ServletException {
        // Only a parameter that is present changes the default; any value other than "true" in any
        // letter case turns listings off.
        String value = getInitParameter("dirAllowed");
        if (value != null) {
            dirAllowed = Boolean.parseBoolean(value);
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        // Paths with a '..' segment or a backslash are answered 404 without any lookup, the same
        // as a missing resource.
        if (path.contains("/../") || path.endsWith("/..") || path.contains("\\")) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        URL url = getClass().getClassLoader().getResource(classpathPackage + path);
        if (url == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // A directory asked for without a trailing slash is redirected to the slash form, so
        // relative links in its index page or listing resolve inside it; the context path is added
        // because path is relative to it.
        if (isDirectory(url)) {
            if (!path.endsWith("/")) {
                response.sendRedirect(request.getContextPath() + path + "/");
                return;
            }
            // The path already ends in '/', so /docs/ looks up <package>/docs/index.html.
            URL welcome = getClass().getClassLoader().getResource(classpathPackage + path + WELCOME_FILE);
            if (welcome != null) {
                // The welcome file's own path is passed so its MIME type is taken from index.html,
                // not from the directory.
                serve(welcome, path + WELCOME_FILE, response);
            } else if (dirAllowed) {
                list(url, path, response);
            } else {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
            }
            return;
        }
        serve(url, path, response);
    }

    private void serve(URL url, String path, HttpServletResponse response) throws IOException {
        // The MIME type comes from the container's mappings for the file name; unknown extensions
        // fall back to application/octet-stream.
        String mimeType = getServletContext().getMimeType(path);
        response.setContentType(mimeType != null ? mimeType : "application/octet-stream");
        InputStream in = url.openStream();
        try {
            OutputStream out = response.getOutputStream();
            ByteStreams.copy(in, out);
            out.flush();
        } finally {
            // Only the resource stream is closed; the response stream is left to the container.
            in.close();
        }
    }

    private void list(URL url, String path, HttpServletResponse response) throws IOException {
        // The TreeSet sorts the names and collapses the many jar entries under one subdirectory
        // into a single line.
        Set<String> names = new TreeSet<String>();
        // A file: URL is listed from disk; any other URL reaching here is a jar URL, since
        // isDirectory only reports jar entries as directories besides files.
        if ("file".equals(url.getProtocol())) {
            for (File child : toFile(url).listFiles()) {
                // Subdirectories get a trailing slash, so their links lead to the slash form and
                // skip the redirect.
                names.add(child.getName() + (child.isDirectory() ? "/" : ""));
            }
        } else {
            JarURLConnection connection = (JarURLConnection) url.openConnection();
            // The entry name is the directory inside the jar, e.g. web/docs/; jar entries are
            // flat, so each deeper name is cut to its first segment, and web/docs/img/a.png shows
            // as img/.
            String prefix = connection.getEntryName();
            JarFile jar = connection.getJarFile();
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
                String name = entries.nextElement().getName();
                // The length check leaves out the directory's own entry.
                if (name.startsWith(prefix) && name.length() > prefix.length()) {
                    String rest = name.substring(prefix.length());
                    int slash = rest.indexOf('/');
                    names.add(slash < 0 ? rest : rest.substring(0, slash + 1));
                }
            }
        }
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter writer = response.getWriter();
        // The path and every name are escaped before they go into the HTML.
        writer.println("<html><body><h1>" + escape(path) + "</h1><ul>");
        for (String name : names) {
            writer.println("<li><a href=\"" + escape(name) + "\">" + escape(name) + "</a></li>");
        }
        writer.println("</ul></body></html>");
        writer.flush();
    }

    private static boolean isDirectory(URL url) throws IOException {
        if ("file".equals(url.getProtocol())) {
            return toFile(url).isDirectory();
        }
        URLConnection connection = url.openConnection();
        if (connection instanceof JarURLConnection) {
            JarEntry entry = ((JarURLConnection) connection).getJarEntry();
            // A jar resource counts as a directory only when its entry exists and is marked as
            // one.
            return entry != null && entry.isDirectory();
        }
        // Resources of any other protocol are always served as files.
        return false;
    }

    private static File toFile(URL url) {
        try {
            // toURI decodes escapes such as %20 in the file name; a URL that is not a valid URI
            // falls back to its raw path.
            return new File(url.toURI());
        } catch (URISyntaxException e) {
            return new File(url.getPath());
        }
    }

    private static String escape(String text) {
        // The ampersand is replaced first, so the entities added afterwards are not escaped a
        // second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
