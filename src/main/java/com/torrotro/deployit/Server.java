/*
 * Builds and runs the embedded Jetty server that hosts the application's filters, static content,
 * Spring context and RESTEasy endpoints. The static start initializes password encryption and
 * configuration and then constructs a Server. The constructor checks the HTTP port, configures the
 * Jetty connector and servlet context, boots plugins, and wires Spring and RESTEasy in that order;
 * the instance start then launches Jetty. Shutdown comes either from a ShutdownEvent on the event
 * bus, which releases a shared latch watched by a background thread, or from a JVM shutdown hook,
 * and both paths go through the synchronized stop.
 */
package com.torrotro.deployit;

import com.google.common.base.Strings;
import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.deployit.core.rest.resteasy.Mime4jStorageProvider;
import com.torrotro.deployit.engine.spi.event.SystemStartedEvent;
import com.torrotro.deployit.event.EventBusHolder;
import com.torrotro.deployit.event.ShutdownEvent;
import com.torrotro.deployit.jetty.ClassPathResourceContentServlet;
import com.torrotro.deployit.jetty.DeployitSpringContextLoaderListener;
import com.torrotro.deployit.jetty.FlexRestCompatibilityFilter;
import com.torrotro.deployit.jetty.NoOptionsFilter;
import com.torrotro.deployit.jetty.RequestHeadersEncodedAsParametersFilter;
import com.torrotro.deployit.util.DeployitKeyStoreException;
import com.torrotro.deployit.util.DeployitKeys;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.license.filter.LicenseCheckFilter;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.Security;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.crypto.SecretKey;

import nl.javadude.t2bus.Subscribe;

import org.apache.james.mime4j.storage.DefaultStorageProvider;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;
import org.jboss.resteasy.plugins.server.servlet.ResteasyBootstrap;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.security.SslSocketConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.FilterHolder;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.thread.BoundedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.filter.DelegatingFilterProxy;

public class Server {

    private static final Logger logger = LoggerFactory.getLogger(Server.class);

    private final DeployitConfig deployItConfiguration;

    private final String name;

    private final String springConfig;

    private final String contextPath;

    private org.mortbay.jetty.Server jettyServer;

    private Context contextRoot;

    /**
     * Static, so a single ShutdownEvent releases the waiting thread of every Server in the JVM. A
     * CountDownLatch cannot be reset, so after it reaches zero any later await returns at once.
     */
    private static volatile CountDownLatch shutdownLatch = new CountDownLatch(1);

    public static void start(String name, DeployitOptions deployitOptions) {
        try {
            SecretKey passwordEncryptionKey = DeployitKeys.getPasswordEncryptionKey(deployitOptions.getRepositoryKeystorePassword());
            PasswordEncrypter.init(passwordEncryptionKey);
        } catch (DeployitKeyStoreException e) {
            System.out.println("Could not load the encryption key. " + name + " will not start.");
            // Returning here means configuration is never loaded and no server is constructed.
            return;
        }

        DeployitConfiguration.load();

        Server server = new Server(name, DeployitConfiguration.getInstance(), deployitOptions);
        server.start();
    }

    public Server(final String name, DeployitConfig configuration, DeployitOptions deployitOptions) {
        // Default Spring configuration with three comma-separated locations; the classpath*:
        // prefix on the last one lets it match zero or more resources.
        this(name, configuration, deployitOptions, "classpath:spring/deployit-context.xml,classpath:deployit-security.xml,classpath*:hotfix-context.xml", "deployit");
    }

    public Server(String name, DeployitConfig configuration, DeployitOptions deployitOptions, final String springConfig, final String contextPath) {
        deployItConfiguration = configuration;
        this.name = name;
        this.springConfig = springConfig;
        this.contextPath = contextPath;
        // Registers BouncyCastle as a JCA provider; addProvider leaves the list unchanged if a
        // provider with that name is already installed.
        Security.addProvider(new BouncyCastleProvider());

        // Exits the process with status 1 before any Jetty setup when the port is taken.
        if (!portIsAvailable()) {
            logger.error("Cannot start {}; port {} already in use.", name, deployItConfiguration.getHttpPort());
            logger.error("Perhaps another instance of {} is running.", name);
            System.exit(1);
        }

        // The order matters: setupSpring and setupRest both add to contextRoot, which setupJetty
        // creates.
        setupJetty(deployitOptions);
        bootPlugins();
        setupSpring();
        setupRest();
    }

    /**
     * Probes the port by binding a ServerSocket and closing it right away; any exception, not only
     * address-in-use, counts as unavailable.
     */
    private boolean portIsAvailable() {
        try {
            ServerSocket socket = new ServerSocket(deployItConfiguration.getHttpPort());
            socket.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void setupJetty(DeployitOptions deployitOptions) {
        int port = deployItConfiguration.getHttpPort();
        String webContextRoot = deployItConfiguration.getWebContextRoot();

        String documentRootPackage = "web";

        if (logger.isDebugEnabled()) {
            logger.debug("Setting up Jetty server on port {} with context root {} using package {} for document root.", port, webContextRoot,
                    documentRootPackage);
        }

        jettyServer = new org.mortbay.jetty.Server();

        // A plain connector is the default and is swapped for an SSL connector when SSL is
        // configured; host and port are then applied to whichever connector was chosen.
        SocketConnector connector = new SocketConnector();
        if (deployItConfiguration.isSsl()) {
            logger.debug("Setting up Jetty to use SSL");
            SslSocketConnector sslConnector = new SslSocketConnector();
            sslConnector.setMaxIdleTime(30000);
            sslConnector.setKeystore(deployItConfiguration.getKeyStorePath());
            sslConnector.setPassword(deployItConfiguration.getKeyStorePassword());
            sslConnector.setKeyPassword(deployItConfiguration.getKeyStoreKeyPassword());
            String sslProtocol = deployItConfiguration.getSslProtocol();
            // A null, empty or blank protocol keeps the connector's default; for example "  "
            // trims to empty and is skipped.
            if (!Strings.nullToEmpty(sslProtocol).trim().isEmpty()) {
                sslConnector.setProtocol(sslProtocol);
            }
            connector = sslConnector;
        }
        connector.setHost(deployItConfiguration.getHttpBindAddress());
        connector.setPort(port);
        logger.info("Connector listen {} on {}:{}", deployItConfiguration.isSsl() ? "secure" : "no-secure", connector.getHost(), connector.getPort());
        jettyServer.addConnector(connector);

        BoundedThreadPool threadPool = new BoundedThreadPool();
        threadPool.setMinThreads(deployItConfiguration.getMinThreads());
        threadPool.setMaxThreads(deployItConfiguration.getMaxThreads());
        jettyServer.setThreadPool(threadPool);
        // Lets in-flight requests run for up to 1000 ms while Jetty stops.
        jettyServer.setGracefulShutdown(1000);

        // Options value 0 creates the context without Jetty session or security handlers.
        contextRoot = new Context(jettyServer, webContextRoot, 0);
        // Filters run in the order they are added, so the license check comes before the other
        // filters for every path.
        contextRoot.addFilter(LicenseCheckFilter.class, "*", 0);
        contextRoot.addFilter(NoOptionsFilter.class, "*", 0);
        // The filter that reads headers from parameters is limited to the reports and repository
        // paths.
        contextRoot.addFilter(RequestHeadersEncodedAsParametersFilter.class, "/deployit/reports/*", 0);
        contextRoot.addFilter(RequestHeadersEncodedAsParametersFilter.class, "/deployit/repository/*", 0);
        contextRoot.addFilter(FlexRestCompatibilityFilter.class, "*", 0);

        ServletHolder defaultServletHolder = new ServletHolder();
        defaultServletHolder.setServlet(new ClassPathResourceContentServlet(documentRootPackage));
        defaultServletHolder.setInitParameter("dirAllowed", "false");
        contextRoot.addServlet(defaultServletHolder, "/");

        // Error pages go through CustomErrorHandler, which substitutes the license page for 402
        // responses.
        contextRoot.setErrorHandler(new CustomErrorHandler());
    }

    private static void bootPlugins() {
        LocalBooter.boot();
    }

    private void setupSpring() {
        Map<String, String> params = contextRoot.getInitParams();
        params.put("contextConfigLocation", springConfig);
        if (logger.isDebugEnabled()) {
            logger.debug("Using Spring configuration - " + params.get("contextConfigLocation"));
        }
        // DelegatingFilterProxy looks up a Spring bean named after the filter, so a
        // springSecurityFilterChain bean must exist in the loaded context.
        FilterHolder securityFilter = new FilterHolder(DelegatingFilterProxy.class);
        securityFilter.setName("springSecurityFilterChain");
        contextRoot.addFilter(securityFilter, "/" + contextPath + "/*", 1);
    }

    private void setupRest() {
        // ResteasyBootstrap is added before the Spring loader listener, and listeners are notified
        // in the order they were added.
        contextRoot.addEventListener(new ResteasyBootstrap());
        contextRoot.addEventListener(new DeployitSpringContextLoaderListener());

        ServletHolder servletHolder = new ServletHolder(HttpServletDispatcher.class);
        // The prefix matches the servlet mapping added below, so RESTEasy strips it before
        // matching a request to a resource.
        contextRoot.getInitParams().put("resteasy.servlet.mapping.prefix", "/" + contextPath);
        // Turns off expansion of XML entity references in request documents.
        contextRoot.getInitParams().put("resteasy.document.expand.entity.references", "false");

        contextRoot.addServlet(servletHolder, "/" + contextPath + "/*");

        contextRoot.setResourceBase(".");

        // A global static setting: MIME parsing anywhere in the JVM uses this storage provider.
        DefaultStorageProvider.setInstance(new Mime4jStorageProvider());
    }

    public void start() {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Starting Jetty");
            }
            jettyServer.start();
            // Called only after Jetty has started, when the context listeners have run. A failure
            // lands in the catch below, which stops Jetty.
            DeployitSpringContextLoaderListener.checkCorrectlyInitialized();
            if (logger.isDebugEnabled()) {
                logger.debug("Jetty started");
            }
            logger.info("{} has started.", name);
            // Installed only after a successful start, so a failed start leaves no shutdown thread
            // or hook behind.
            createShutdownEventThreadAndShutdownHook();

            String protocol = deployItConfiguration.isSsl() ? "https" : "http";
            String url = protocol + "://" + InetAddress.getLocalHost().getHostName() + ":" + deployItConfiguration.getHttpPort() + deployItConfiguration.getWebContextRoot();
            logger.info("You can now point your browser to {}", url);

            EventBusHolder.publish(new SystemStartedEvent());
        } catch (Exception e) {
            logger.error("Error occured while starting Jetty", e);
            stop();
        }
    }

    /**
     * Synchronized and guarded by isRunning, so the event thread, the shutdown hook and a failed
     * start can all call it and only the first call while Jetty is running stops it.
     */
    private synchronized void stop() {
        if (jettyServer.isRunning()) {
            logger.info("Shutting down {}.", name);
            try {
                jettyServer.stop();
                logger.info("{} has shut down.", name);
            } catch (Exception e) {
                logger.error("Error occurred while trying to stop Jetty", e);
            }
        }
    }

    private void createShutdownEventThreadAndShutdownHook() {
        // create a thread that waits on the shutdown event.
        Thread shutdownEventThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    shutdownLatch.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and falls through to stop, so an interrupt also
                    // shuts the server down.
                    Thread.currentThread().interrupt();
                }
                logger.trace("Shutting down {} because a shutdown event was received.", name);
                stop();
            }
        });
        shutdownEventThread.start();

        // add a shutdown hook to stop the server when the process is being terminated
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                logger.trace("Shutting down {} because the process is being terminated.", name);
                stop();
            }
        }));

        // register this on the event bus
        EventBusHolder.register(this);
    }

    public Context getContextRoot() {
        return contextRoot;
    }

    @Subscribe
    public void shutdownListener(ShutdownEvent event) {
        logger.trace("Received shutdown event.");
        // Counting down releases the thread started in createShutdownEventThreadAndShutdownHook;
        // repeated events have no further effect.
        shutdownLatch.countDown();
    }
}
