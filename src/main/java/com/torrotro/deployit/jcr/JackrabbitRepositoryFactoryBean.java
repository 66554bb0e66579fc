/*
 * Spring factory bean that creates one embedded Jackrabbit repository once its properties are set,
 * hands that instance to the container and shuts it down on destroy. The configuration, home
 * directory and autoInitialize setters must run before afterPropertiesSet, which opens the
 * repository and, when autoInitialize is true, logs in once to register the node types from
 * deployit-nodetypes.cnd and add any missing top-level nodes. getObject returns null before
 * afterPropertiesSet and after destroy.
 */
package com.torrotro.deployit.jcr;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.jackrabbit.commons.cnd.CndImporter;
import org.apache.jackrabbit.commons.cnd.ParseException;
import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.io.Closeables;
import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot;

/**
 * Starts a Jackrabbit repository from a configuration resource with its home directory on disk. With auto-initialize on,
 * the deployit node types and the root nodes are created when they are missing.
 */
public class JackrabbitRepositoryFactoryBean implements FactoryBean<Repository>, InitializingBean, DisposableBean {

    /** Besides the roots of the configuration items: the server's settings and the task archive. */
    private static final String[] OTHER_ROOT_NODES = { "$configuration", "tasks" };

    private Resource configuration;
    private Resource homeDir;
    private boolean autoInitialize;
    private RepositoryImpl repository;

    public void setConfiguration(Resource configuration) {
        this.configuration = configuration;
    }

    public void setHomeDir(Resource homeDir) {
        this.homeDir = homeDir;
    }

    public void setAutoInitialize(boolean autoInitialize) {
        this.autoInitialize = autoInitialize;
    }

    @Override
    public void afterPropertiesSet() throws IOException, RepositoryException {
        // getFile throws IOException when the home resource is not a file on disk, so startup
        // stops before the repository is touched.
        File home = homeDir.getFile().getAbsoluteFile();
        logger.info("Starting the JCR repository in [{}]", home);
        InputStream in = configuration.getInputStream();
        // The configuration stream is closed even when creating the repository fails, and
        // closeQuietly drops close errors so they cannot replace the original one.
        try {
            repository = RepositoryImpl.create(RepositoryConfig.create(in, home.getPath()));
        } finally {
            Closeables.closeQuietly(in);
        }
        // Runs only after the repository field is set, since initialize logs into it.
        if (autoInitialize) {
            initialize();
        }
    }

    private void initialize() throws IOException, RepositoryException {
        // Logs in with the same fixed credentials that JcrTemplate uses for its sessions.
        Session session = repository.login(new SimpleCredentials(JcrTemplate.USER, JcrTemplate.PASSWORD.toCharArray()));
        Reader cnd = new InputStreamReader(new ClassPathResource("deployit-nodetypes.cnd").getInputStream(), Charsets.UTF_8);
        try {
            CndImporter.registerNodeTypes(cnd, session);
            Node root = session.getRootNode();
            List<String> roots = Lists.newArrayList(OTHER_ROOT_NODES);
            // CI roots whose getRootNodeName is null are skipped, so only roots with a repository
            // node join the two fixed names; with three named CI roots, five names are checked.
            for (ConfigurationItemRoot ciRoot : ConfigurationItemRoot.values()) {
                if (ciRoot.getRootNodeName() != null) {
                    roots.add(ciRoot.getRootNodeName());
                }
            }
            for (String name : roots) {
                // Existing nodes are left as they are, so a restart on a filled repository only
                // adds roots that are missing.
                if (!root.hasNode(name)) {
                    Node node = root.addNode(name);
                    // Each new root is made referenceable and versionable.
                    node.addMixin("mix:referenceable");
                    node.addMixin("mix:versionable");
                }
            }
            // The root nodes are written only by this one save; a failure before it leaves none of
            // them stored.
            session.save();
        } catch (ParseException e) {
            // A syntax error in the CND file is rethrown as RepositoryException, so
            // afterPropertiesSet only declares repository and I/O failures.
            throw new RepositoryException(e);
        } finally {
            // The reader is closed and the session logged out on every path, including failures.
            Closeables.closeQuietly(cnd);
            session.logout();
        }
    }

    @Override
    public Repository getObject() {
        return repository;
    }

    @Override
    public Class<?> getObjectType() {
        return Repository.class;
    }

    @Override
    public boolean isSingleton() {
        // The container caches the one repository created in afterPropertiesSet.
        return true;
    }

    @Override
    public void destroy() {
        // Clearing the field makes a second destroy do nothing and makes getObject return null
        // afterwards.
        if (repository != null) {
            repository.shutdown();
            repository = null;
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(JackrabbitRepositoryFactoryBean.class);
}
