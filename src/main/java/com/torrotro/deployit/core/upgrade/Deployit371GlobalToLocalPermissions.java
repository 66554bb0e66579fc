/*
 * Moves the task skip-step and move-step permissions for version 3.7.1 from the global security
 * node down to local permission maps. doUpgrade reads the global map of permission name to role
 * ids from /$configuration/security. It hands that map to convertPermissions, which merges the two
 * selected entries into the environments root and every Directory node. Only after that succeeds
 * is the global map rewritten without those entries, so a failure during conversion leaves the
 * global permissions as they were. Any RepositoryException is rethrown as UpgradeException.
 */
package com.torrotro.deployit.core.upgrade;

import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.jcr.JcrUtils;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.repository.JcrPathHelper;
import com.torrotro.deployit.repository.core.Directory;
import com.torrotro.deployit.security.permission.DeployitPermissions;
import com.torrotro.deployit.server.api.repository.RawRepository;
import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.UpgradeException;
import com.torrotro.deployit.server.api.upgrade.Version;

import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Deployit371GlobalToLocalPermissions extends Upgrade {

    /**
     * Permission names whose global role assignments are copied onto local nodes and then dropped
     * from the global map; every other global permission stays global.
     */
    @SuppressWarnings("unchecked")
    private static final List<String> TO_BE_CONVERTED = Lists.newArrayList(
            DeployitPermissions.TASK_SKIPSTEP.getPermissionName(),
            DeployitPermissions.TASK_MOVESTEP.getPermissionName());

    @Override
    public boolean doUpgrade(RawRepository repository) throws UpgradeException {
        logger.info("*** Starting Deployit 3.7.1 upgrade -- Global to Local permissions ***");

        Node securityNode = repository.read("/$configuration/security");


        try {
            // Values are role id strings that updateNode joins with commas, so each is handled as
            // a comma-separated list.
            Map<String, String> permissionToRoleIds = readGlobalPermissions(securityNode);
            logger.debug("Found global permissions: {}", permissionToRoleIds);
            convertPermissions(repository, permissionToRoleIds);

            // Reached only if every local node was updated without a RepositoryException.
            writeNewGlobalPermissions(securityNode, permissionToRoleIds);

        } catch (RepositoryException e) {
            throw new UpgradeException("Could not convert global to local permissions", e);
        }

        logger.info("*** Done Deployit 3.7.1 upgrade -- Global to Local permissions ***");

        return true;
    }

    private void convertPermissions(RawRepository repository, Map<String, String> permissionToRoleIds) throws RepositoryException {
        // Maps.filterKeys gives a live view backed by permissionToRoleIds rather than a copy; keys
        // outside TO_BE_CONVERTED are hidden from it.
        Map<String, String> toBeConverted = Maps.filterKeys(permissionToRoleIds, new Predicate<String>() {
            @Override
            public boolean apply(String input) {
                return TO_BE_CONVERTED.contains(input);
            }
        });

        logger.debug("Going to write these permissions under the local nodes: {}", toBeConverted);

        // The environments root node is updated separately from the Directory nodes found by type
        // below.
        final Node environments = repository.read(JcrPathHelper.getAbsolutePathFromId(Metadata.ConfigurationItemRoot.ENVIRONMENTS
                .getRootNodeName()));
        updateNode(environments, toBeConverted);

        List<Node> directories = repository.findNodesByType(Type.valueOf(Directory.class));
        logger.debug("Found these directories {}", directories);

        for (Node directory : directories) {
            updateNode(directory, toBeConverted);
        }
    }

    private void updateNode(Node node, Map<String, String> toBeConverted) throws RepositoryException {
        // Only nodes that already carry a securityPermissions property, and whose id TASK_MOVESTEP
        // applies to, are changed; the move-step check gates both converted permissions.
        if (node.hasProperty("securityPermissions") &&
                DeployitPermissions.TASK_MOVESTEP.isApplicableTo(JcrPathHelper.getIdFromAbsolutePath(node.getPath()))) {

            logger.debug("Writing new local permissions on node [{}]", node.getPath());

            Map<String, String> map = JcrUtils.readMap(node.getProperty("securityPermissions"));
            logger.debug("read permissions {}", map);

            // Role ids are appended rather than replaced: a local "r1" and a global "r2,r3" for
            // the same permission become "r1,r2,r3". Duplicates are not removed, and a permission
            // absent locally just takes the global value.
            for (String permissionName : toBeConverted.keySet()) {
                if (map.containsKey(permissionName)) {
                    map.put(permissionName, Joiner.on(",").join(map.get(permissionName), toBeConverted.get(permissionName)));
                } else {
                    map.put(permissionName, toBeConverted.get(permissionName));
                }
            }
            logger.debug("Going to write permissions {}", map);

            // The merged map, including untouched local permissions, is written back under the
            // same property name.
            JcrUtils.writeMap(node, "securityPermissions", map);
        }
    }

    private void writeNewGlobalPermissions(Node securityNode, Map<String, String> permissionToRoleIds)
            throws RepositoryException {
        Map<String, String> keepGlobal = Maps.filterKeys(permissionToRoleIds, new Predicate<String>() {
            @Override
            public boolean apply(String input) {
                return !TO_BE_CONVERTED.contains(input);
            }
        });

        // Overwrites the global property with only the permissions not listed in TO_BE_CONVERTED.
        JcrUtils.writeMap(securityNode, "securityPermissions", keepGlobal);
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> readGlobalPermissions(Node securityNode) throws RepositoryException {
        // Per JCR, getProperty throws PathNotFoundException, a RepositoryException, when the
        // property is absent; doUpgrade turns that into UpgradeException.
        return JcrUtils.readMap(securityNode.getProperty("securityPermissions"));
    }

    @Override
    public Version upgradeVersion() {
        return Version.valueOf("deployit", "3.7.1");
    }

    private static final Logger logger = LoggerFactory.getLogger(Deployit371GlobalToLocalPermissions.class);
}
