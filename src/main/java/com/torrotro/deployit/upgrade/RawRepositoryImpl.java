/*
 * Gives raw node access over one JCR session supplied by the caller. Reads and creates go straight
 * to the session, and type searches run a query-object-model query on its workspace. Each
 * RepositoryException is rethrown as a DeployitException that names the path or the type.
 */
package com.torrotro.deployit.upgrade;

import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;
import javax.jcr.query.qom.QueryObjectModelConstants;
import javax.jcr.query.qom.QueryObjectModelFactory;

import com.google.common.collect.Lists;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.server.api.repository.RawRepository;

/**
 * {@link RawRepository} on a JCR session. Changes are kept in the session until the caller saves it.
 */
public class RawRepositoryImpl implements RawRepository {

    /**
     * This is the mixin node type the type search selects on.
     */
    public static final String CONFIGURATION_ITEM_MIXIN = "deployit:configurationItem";
    /**
     * The property holds the item's type name as a string and is compared in findNodesByType.
     */
    public static final String TYPE_PROPERTY = "$configuration.item.type";

    private final Session session;

    public RawRepositoryImpl(Session session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }

    @Override
    public Node read(String path) {
        try {
            return session.getNode(path);
        } catch (RepositoryException e) {
            throw new DeployitException(e, "Cannot read node [%s]", path);
        }
    }

    @Override
    public Node create(String path) {
        // The path is split at its last slash: "/a/b/c" gives parent "/a/b" and child "c". For
        // "/c" the slash is at index 0, so the parent is the root node.
        int slash = path.lastIndexOf('/');
        try {
            Node parent = slash == 0 ? session.getRootNode() : session.getNode(path.substring(0, slash));
            return parent.addNode(path.substring(slash + 1));
        } catch (RepositoryException e) {
            throw new DeployitException(e, "Cannot create node [%s]", path);
        }
    }

    @Override
    public List<Node> findNodesByType(Type type) {
        try {
            QueryManager queryManager = session.getWorkspace().getQueryManager();
            QueryObjectModelFactory qf = queryManager.getQOMFactory();
            // The query tests equality with type.toString(), so only nodes of exactly this type
            // match, not subtypes. No ordering is given, so the repository decides the result
            // order.
            QueryResult result = qf.createQuery(qf.selector(CONFIGURATION_ITEM_MIXIN, "ci"),
                    qf.comparison(qf.propertyValue("ci", TYPE_PROPERTY), QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO,
                            qf.literal(session.getValueFactory().createValue(type.toString()))), null, null).execute();
            return Lists.newArrayList(org.apache.jackrabbit.commons.JcrUtils.getNodes(result));
        } catch (RepositoryException e) {
            throw new DeployitException(e, "Cannot search the nodes of type [%s]", type);
        }
    }
}
