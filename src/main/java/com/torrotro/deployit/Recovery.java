/*
 * Runs an interactive one-off repair of the JCR repository. Once the operator confirms at the
 * console, it sets Jackrabbit's version-recovery system property, initializes password encryption
 * from the keystore, loads configuration and starts a Jackrabbit repository at the configured
 * path. In a single session it visits every node of each registered descriptor type, adds the
 * referenceable and versionable mixins wherever they are missing, and saves once. The factory
 * field links bootRepository to the finally block in run, which destroys the repository after
 * recovery whether it succeeded or failed.
 */
package com.torrotro.deployit;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.jcr.JackrabbitRepositoryFactoryBean;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.upgrade.RawRepositoryImpl;
import com.torrotro.deployit.util.DeployitKeyStoreException;
import com.torrotro.deployit.util.DeployitKeys;
import com.torrotro.deployit.util.PasswordEncrypter;

import java.io.Console;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.crypto.SecretKey;
import javax.jcr.Node;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;

public class Recovery {

    private final DeployitOptions options;

    /**
     * Set by bootRepository and destroyed in the finally block of run; it is null until
     * bootRepository runs.
     */
    private JackrabbitRepositoryFactoryBean factory;

    public Recovery(DeployitOptions deployitOptions) {
        this.options = deployitOptions;
        LocalBooter.boot();
    }

    public void run() {
        displayWarning();

        logger.info("Setting JackRabbit recovery property");
        // Set on the JVM before bootRepository starts Jackrabbit, so the repository sees it when
        // it starts up.
        System.getProperties().setProperty("org.apache.jackrabbit.version.recovery", "true");

        try {
            SecretKey passwordEncryptionKey = DeployitKeys.getPasswordEncryptionKey(options.getRepositoryKeystorePassword());
            PasswordEncrypter.init(passwordEncryptionKey);
        } catch (DeployitKeyStoreException e) {
            System.out.println("Could not load the encryption key.");
            // Returns before the repository is booted, so there is no factory to destroy.
            return;
        }

        DeployitConfiguration.load();

        // Booting happens outside the try block, so the finally shutdown only covers failures that
        // occur after the repository is up.
        Repository repository = bootRepository();

        try {
            JcrTemplate jcrTemplate = new JcrTemplate(repository);

            logger.info("Logging into the Jackrabbit Repository");
            jcrTemplate.login();
            jcrTemplate.execute(new JcrCallback<Object>() {
                @Override
                public Object doInJcr(Session session) throws RepositoryException {
                    RawRepositoryImpl rawRepository = new RawRepositoryImpl(session);

                    recoverNodes(rawRepository);

                    logger.info("Finished recovery of the repository.");
                    // One save at the end persists all mixin additions together; if any node
                    // throws earlier, the exception skips this save.
                    session.save();
                    return null;
                }
            });
        } finally {
            logger.info("Shutting down the repository.");
            factory.destroy();
        }
    }

    private void displayWarning() {
        System.out.println("*** We're going to attempt to run a recovery process on your repository. ***");
        System.out.println("***    It is HIGHLY recommended to make a backup before you proceed.     ***");
        System.out.println("***                 Are you sure you wish to continue?                   ***");

        // System.console() returns null when the JVM has no interactive terminal, for example when
        // input is piped in.
        Console console = System.console();
        if (console == null) {
            throw new IllegalStateException("Not running in interactive mode, please run recovery from a console. Quitting now.");
        }

        String answer = console.readLine("Please enter 'yes' if you wish to continue. [no] > ");
        // Any answer other than "yes", ignoring case, exits with status 99; an empty answer or the
        // end of input counts as no.
        if (!"yes".equalsIgnoreCase(answer)) {
            System.exit(99);
        }
    }

    private void recoverNodes(RawRepositoryImpl rawRepository) throws RepositoryException {
        // Collections2.transform returns a lazy view, so getType is called on each descriptor as
        // the loop below iterates.
        Collection<Type> allTypes = Collections2.transform(DescriptorRegistry.getDescriptors(), new Function<Descriptor, Type>() {
            @Override
            public Type apply(Descriptor input) {
                return input.getType();
            }
        });

        for (Type type : allTypes) {
            logger.debug("Checking nodes of type [{}]", type);
            // If the same node is returned for more than one type, the isNodeType check in
            // checkAndRecoverMixin makes the later visits no-ops.
            List<Node> nodesByType = rawRepository.findNodesByType(type);

            detectAndRecoverBrokenNodes(nodesByType);
        }
    }

    private void detectAndRecoverBrokenNodes(List<Node> nodesByType) throws RepositoryException {
        for (Node node : nodesByType) {
            logger.debug("Inspecting node [{}]", node.getName());
            ArrayList<String> mixins = Lists.newArrayList("{http://www.jcp.org/jcr/mix/1.0}referenceable",
                    "{http://www.jcp.org/jcr/mix/1.0}versionable");

            for (String mixin : mixins) {
                checkAndRecoverMixin(node, mixin);
            }
        }
    }

    private void checkAndRecoverMixin(Node node, String mixin) throws RepositoryException {
        // isNodeType also counts mixins the node already has through its type hierarchy, so only a
        // node truly lacking the mixin is changed.
        if (!node.isNodeType(mixin)) {
            logger.info("Adding missing mixin [{}] to node [{}]", mixin, node.getName());
            node.addMixin(mixin);
        }
    }

    private Repository bootRepository() {
        try {
            factory = new JackrabbitRepositoryFactoryBean();
            factory.setConfiguration(new ClassPathResource("jackrabbit-repository.xml"));
            factory.setHomeDir(new FileSystemResource(DeployitConfiguration.getInstance().getJcrRepositoryPath().replaceFirst("^file://", "")));
            // afterPropertiesSet starts the repository from the configuration and home directory
            // set above, so it must come after both setters.
            factory.afterPropertiesSet();
            return factory.getObject();
        } catch (IOException e) {
            // Checked failures are rethrown unchecked, so a failed boot ends run with an exception
            // and no recovery is attempted.
            throw new RuntimeIOException(e);
        } catch (RepositoryException e) {
            throw new RuntimeException(e);
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(Recovery.class);
}
