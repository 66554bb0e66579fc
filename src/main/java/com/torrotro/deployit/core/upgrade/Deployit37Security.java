/*
 * Runs a one-time security migration over a JCR repository as an Upgrade step. It reads the old
 * per-principal permission properties from the security node into a map from absolute node path,
 * or a global pseudo-key, to permission→principal multimaps. That map is reshaped entirely in
 * memory before anything is written. The list-valued analysis map is kept for clearing old ACLs at
 * their pre-move paths, while a set-valued copy is reshaped and later written at the new directory
 * paths. Role ids handed out once during conversion are shared by the role, role-assignment and
 * permission writes.
 */
package com.torrotro.deployit.core.upgrade;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.jcr.JcrUtils;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.repository.JcrPathHelper;
import com.torrotro.deployit.repository.core.Directory;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.permission.DeployitPermissions;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.deployit.server.api.repository.RawRepository;
import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.UpgradeException;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.deployit.upgrade.RawRepositoryImpl;
import com.torrotro.deployit.util.Tuple;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.security.AccessControlEntry;
import javax.jcr.security.AccessControlManager;
import javax.jcr.security.AccessControlPolicy;
import javax.jcr.security.Privilege;

import org.apache.jackrabbit.api.security.JackrabbitAccessControlEntry;
import org.apache.jackrabbit.api.security.JackrabbitAccessControlList;
import org.apache.jackrabbit.core.security.principal.EveryonePrincipal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Migrates security to the 3.7.0 role based security structure.
 * <p/>
 * This code does: <br /> * Gather all permissions from the security node and decode them.<br /> *
 * Filter out all nodes that no longer exist and all denied READ grants.<br/> * Drop permissions on nodes deeper than
 * two levels and copy READ / repo#edit permissions from parents to children.<br/> * Group sub-nodes with the same
 * permission grants into new directories under their root and move them there.<br/> * Map global permission grants
 * to the applicable configuration items and add import#remove to applications with repo#edit.<br/> * Clear the old
 * ACLs, make the root nodes versionable, convert all principals to roles and write roles, role assignments and the
 * new permissions.<br/>
 */
public class Deployit37Security extends Upgrade {

    /**
     * Joins role ids with commas when permissions are written; null ids are skipped rather than
     * written as "null".
     */
    public static final Joiner PRINCIPAL_JOINER = Joiner.on(",").skipNulls();

    /**
     * Permissions whose old grants on an environment also put ACLs on that environment's members
     * and dictionaries, so clearNodeAcl must clear those nodes too when any of these was granted
     * there.
     */
    private static final Set<Permission> RELATED_ACL_PERMISSIONS = Sets.newHashSet(DeployitPermissions.DEPLOY_INITIAL,
            DeployitPermissions.DEPLOY_UPGRADE, DeployitPermissions.UNDEPLOY);
    /**
     * Permissions that could be granted at the global level before.
     * mapGlobalPermissionsToConfigurationItems moves each of these from the global entry onto
     * every node it applies to and drops it from the global entry; any other global grant stays
     * global.
     */
    private static final Set<Permission> EX_GLOBAL_PERMISSIONS = Sets.newHashSet(PlatformPermissions.READ,
            DeployitPermissions.IMPORT_INITIAL, DeployitPermissions.IMPORT_UPGRADE, DeployitPermissions.DEPLOY_INITIAL,
            DeployitPermissions.DEPLOY_UPGRADE, DeployitPermissions.UNDEPLOY, PlatformPermissions.EDIT_REPO);
    /**
     * Reads a JCR value as a string. A RepositoryException is logged and rethrown unchecked as
     * UpgradeException, because a Guava Function's apply cannot throw checked exceptions.
     */
    private static final Function<Value, String> VALUE_TO_STRING = new Function<Value, String>() {
        @Override
        public String apply(Value input) {
            try {
                return input.getString();
            } catch (RepositoryException e) {
                logger.error("Couldn't convert value to string", e);
                throw new UpgradeException("Couldn't convert value to string");
            }
        }
    };
    /**
     * Key used in the permission maps for grants that name no node. It is not a path, so every
     * step that treats keys as paths either skips it or maps it to the repository root.
     */
    private static final String GLOBAL = "<global>";
    /**
     * Empty segments are dropped, so a leading slash adds nothing: "/Environments/Dev" splits into
     * two segments and "<global>" into one.
     */
    private static final Splitter PATH_SPLITTER = Splitter.on("/").omitEmptyStrings();
    private static final Joiner PATH_JOINER = Joiner.on("/");
    /**
     * Prefix for the grouping directories; mapToDirectories appends a counter starting at 1.
     */
    private static final String DIRECTORY_PREFIX = "migration-dir-";

    /**
     * Runs the migration in two phases: every analysis step only changes in-memory maps, and the
     * repository is written only after the final structure is logged. A RepositoryException
     * anywhere becomes an UpgradeException pointing to the server log. Other runtime exceptions,
     * such as a decoding failure, pass through unchanged. All changes go through the repository's
     * session, and this method saves nothing itself.
     */
    public boolean doUpgrade(RawRepository repository) throws UpgradeException {
        logger.info("*** Running Deployit 3.7.0 Security Upgrade ***");
        Node securityNode = repository.read("/$configuration/security");
        try {

            // The analysis keeps every grant as listed, duplicates included. After the denies pass
            // this map is not changed again, so clearAllAcls can later visit each node path
            // exactly as it was first read.
            Map<String, ListMultimap<Permission, String>> analyzedPermissionStructure = analyzePermissionStructure(securityNode);
            logger.info("This is the analyzed permission structure:");
            logPermissionStructure(analyzedPermissionStructure);
            removeNonExistingNodesFromAnalyzedStructure(analyzedPermissionStructure, repository);
            removeDeniesFromAnalyzedStructure(analyzedPermissionStructure, repository);

            // From here on a set-valued copy is reshaped, which collapses repeated principal
            // names.
            Map<String, HashMultimap<Permission, String>> newPermissionStructure = filterDuplicateGrants(analyzedPermissionStructure);
            removeNonTopLevelPermissions(newPermissionStructure);
            // Must follow removeNonTopLevelPermissions, so the stack walk only sees roots and
            // their direct children. It must also precede grouping, so nodes with the same
            // effective grants end up in the same directory.
            fixinNonInheritanceInNewStructure(newPermissionStructure);
            // The returned map sends each child-node path to its new directory path; it drives
            // both the key remapping and the later node moves.
            Map<String, String> nodeToDirmapping = mapToDirectories(newPermissionStructure);
            remapPermissionStructure(newPermissionStructure, nodeToDirmapping);
            // Runs after remapping, so global grants are also copied onto the new directory paths.
            mapGlobalPermissionsToConfigurationItems(newPermissionStructure);
            addImportRemoveToApplications(newPermissionStructure);
            logger.info("This will be the new Permission Structure:");
            logPermissionStructure(newPermissionStructure);

            // all data collected, now we can start writing.
            clearAllAcls(analyzedPermissionStructure, repository);
            // Must come after clearAllAcls, which reads nodes by their pre-move paths. Must come
            // before writeNewPermissions, which reads the directory paths.
            createNewRepositoryStructure(nodeToDirmapping, repository);
            makeRootNodesVersionable(repository);
            // Principals are gathered after all copying, so every name appearing in any grant,
            // global ones included, gets a role.
            Set<String> principals = gatherAllKnownPrincipals(newPermissionStructure);
            logger.info("Found the following principals known to Deployit: [{}]", principals);
            // The same role list feeds the three writes below, so the ids in roles, role
            // assignments and permissions agree.
            List<Role> roles = convertToRoles(principals);
            writeRoles(roles, repository);
            writeRoleAssignments(roles, repository);
            // Global grants are written onto the security node whose old properties
            // analyzePermissionStructure removed.
            writeNewPermissions(newPermissionStructure, roles, repository, securityNode);

        } catch (RepositoryException e) {
            logger.error("Exception while upgrading security", e);
            throw new UpgradeException("Caught an exception while upgrading to 3.7 Security, please send the server log.");
        }

        logger.info("*** Finished Upgrade ***");
        return true;
    }

    /**
     * Adds the versionable mixin to every existing configuration-item root except NESTED; a root
     * with no node in the repository is skipped.
     */
    private void makeRootNodesVersionable(RawRepository repository) throws RepositoryException {
        for (Metadata.ConfigurationItemRoot root : EnumSet.complementOf(EnumSet.of(Metadata.ConfigurationItemRoot.NESTED))) {
            String absolutePathFromId = JcrPathHelper.getAbsolutePathFromId(root.getRootNodeName());
            if (exists(repository, absolutePathFromId)) {
                Node node = repository.read(absolutePathFromId);
                node.addMixin("{http://www.jcp.org/jcr/mix/1.0}versionable");
            }
        }
    }

    /**
     * Logs one block per node in sorted path order, listing each permission name with its
     * principals. It only reads the map and is called both before and after reshaping.
     */
    private void logPermissionStructure(Map<String, ? extends Multimap<Permission, String>> permissionStructure) {
        ArrayList<String> nodes = Lists.newArrayList(permissionStructure.keySet());
        Collections.sort(nodes);
        StringBuilder text = new StringBuilder();
        for (String node : nodes) {
            text.append(String.format("On node [%s]:\n", node));
            for (Map.Entry<Permission, Collection<String>> pe : permissionStructure.get(node).asMap().entrySet()) {
                text.append(String.format("\t%s=%s\n", pe.getKey().getPermissionName(), pe.getValue()));
            }
            text.append("\n");
        }
        logger.info("\n{}", text);
    }

    /**
     * Turns each non-JCR property of the security node into grants: the property name is the
     * principal, and each value encodes a permission plus an optional node id. Node ids become
     * absolute paths, and a value without a node id is filed under GLOBAL. Each property is
     * removed once read, so the old format does not remain beside the new one.
     */
    private Map<String, ListMultimap<Permission, String>> analyzePermissionStructure(
            Node securityNode)
            throws RepositoryException {
        logger.info("Analyzing the existing permission structure");
        // A computing map creates an empty list multimap on the first get of a key, so put needs
        // no presence check; later get calls on this map, including those in logging, behave the
        // same way.
        final Map<String, ListMultimap<Permission, String>> analysis = new MapMaker().makeComputingMap(new Function<String, ListMultimap<Permission, String>>() {
            @Override
            public ListMultimap<Permission, String> apply(String input) {
                return ArrayListMultimap.create();
            }
        });

        JcrUtils.forEachNonJcrProperty(securityNode, new JcrUtils.Callback<Property>() {
            @Override
            public void apply(Property input) throws RepositoryException {
                String user = input.getName();
                List<Tuple<Permission, String>> permissionsGranted = transformValuesToPermissions(input);
                logger.debug("Found permissions [{}] granted to [{}]", permissionsGranted, user);

                for (Tuple<Permission, String> permissionNodeTuple : permissionsGranted) {
                    String nodePath = permissionNodeTuple.getB();
                    Permission permission = permissionNodeTuple.getA();

                    String absolutePathFromId = nodePath.equals(GLOBAL) ? nodePath : JcrPathHelper.getAbsolutePathFromId(nodePath);
                    logger.debug("Adding to migration: permission [{}] on [{}] granted to [{}]", new Object[]{permission, absolutePathFromId, user});

                    // A list multimap keeps every grant, so a principal listed twice for one
                    // permission appears twice here.
                    analysis.get(absolutePathFromId).put(permission, user);
                }
                // The loop above has already decoded every value of this property, so removing it
                // loses nothing.
                input.remove();
            }
        });

        return analysis;
    }

    /**
     * Drops paths whose node can no longer be read; a null result and a runtime exception from
     * read both count as missing. GLOBAL is not a node and is always kept. Paths are collected
     * first and removed afterwards, so the key set is not changed while it is being iterated.
     */
    private void removeNonExistingNodesFromAnalyzedStructure(
            Map<String, ListMultimap<Permission, String>> analyzedPermissionStructure,
            RawRepository repository) {
        logger.info("Removing non-existing nodes from the analyzed permission structure");
        List<String> toBeRemoved = Lists.newArrayList();
        for (String nodePath : analyzedPermissionStructure.keySet()) {
            if (nodePath.equals(GLOBAL)) {
                continue;
            }
            boolean exists;
            try {
                exists = repository.read(nodePath) != null;
            } catch (RuntimeException re) {
                exists = false;
            }
            if (!exists) {
                toBeRemoved.add(nodePath);
            }

        }
        for (String nodePath : toBeRemoved) {
            logger.info("Removing node [{}] with permissions [{}] from migration as it no longer exists.", nodePath, analyzedPermissionStructure.get(nodePath));
            analyzedPermissionStructure.remove(nodePath);
        }
    }

    /**
     * For nodes with READ grants, inspects the node's Jackrabbit ACL and removes from the READ
     * grants each principal whose entry denies exactly jcr:read. Entries with other or extra
     * privileges are left alone. Nodes without READ grants are skipped without reading their ACL.
     */
    private void removeDeniesFromAnalyzedStructure(
            Map<String, ListMultimap<Permission, String>> analyzedPermissionStructure,
            RawRepository repository)
            throws RepositoryException {
        logger.info("Cleaning denies from the analyzed permission structure");
        for (String node : analyzedPermissionStructure.keySet()) {
            ListMultimap<Permission, String> permissionToUserMap = analyzedPermissionStructure.get(node);
            if (!permissionToUserMap.containsKey(PlatformPermissions.READ)) {
                logger.debug("Node [{}] does not have any read permissions", node);
                continue;
            }
            AccessControlManager accessControlManager = getAccessControlManager(repository);
            String path = node;
            // GLOBAL grants are checked against the ACL of the repository root.
            if (node.equals(GLOBAL)) {
                path = "/";
            }
            AccessControlPolicy[] policies = accessControlManager.getPolicies(path);
            for (AccessControlPolicy policy : policies) {
                if (policy instanceof JackrabbitAccessControlList) {
                    JackrabbitAccessControlList acl = (JackrabbitAccessControlList) policy;
                    for (AccessControlEntry ace : acl.getAccessControlEntries()) {
                        if (ace instanceof JackrabbitAccessControlEntry) {
                            boolean allowed = ((JackrabbitAccessControlEntry) ace).isAllow();
                            Privilege[] privileges = ace.getPrivileges();
                            if (!allowed && privileges.length == 1 && privileges[0].getName().equals("jcr:read")) {
                                Principal principal = ace.getPrincipal();
                                // get on a list multimap returns a live view, so removing from it
                                // changes the stored grants directly.
                                permissionToUserMap.get(PlatformPermissions.READ).remove(principal.getName());
                                logger.warn("Not migrating denied READ permission granted to [{}] on [{}]", principal.getName(), node);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies each node's list multimap into a HashMultimap, so a principal granted the same
     * permission more than once is kept only once. The result is a plain HashMap, so get on a
     * missing key returns null instead of creating an entry.
     */
    private Map<String, HashMultimap<Permission, String>> filterDuplicateGrants(
            Map<String, ListMultimap<Permission, String>> analyzedPermissionStructure) {
        logger.info("Filtering duplicate principals from grants");
        Map<String, HashMultimap<Permission, String>> filtered = Maps.newHashMap();
        for (Entry<String, ListMultimap<Permission, String>> e : analyzedPermissionStructure.entrySet()) {
            filtered.put(e.getKey(), HashMultimap.create(e.getValue()));
        }
        return filtered;
    }

    /**
     * Drops every path with more than two segments: "/Environments/Dev" stays,
     * "/Environments/Dev/host" is removed, and GLOBAL, with one segment, stays. Matching keys are
     * copied into a new set first, because Sets.filter is a live view of the very key set being
     * changed.
     */
    private void removeNonTopLevelPermissions(Map<String, HashMultimap<Permission, String>> newPermissionStructure) {
        logger.info("Removing all permissions not granted to the first 2 levels of the repository.");
        Set<String> deepNodes = Sets.newHashSet(Sets.filter(newPermissionStructure.keySet(), new Predicate<String>() {
            @Override
            public boolean apply(String input) {
                return Iterables.size(PATH_SPLITTER.split(input)) > 2;
            }
        }));

        for (String deepNode : deepNodes) {
            HashMultimap<Permission, String> permissions = newPermissionStructure.get(deepNode);
            logger.warn("Not migrating permissions on node [{}] ({})", deepNode, permissions);
            newPermissionStructure.remove(deepNode);
        }
    }

    /**
     * Sorting puts a parent path right before its children, so a stack walk finds each node's
     * nearest kept ancestor in one pass. A parent is a prefix followed by '/', so "/Env" is no
     * parent of "/Environments". Only READ and repo#edit are copied down, and nothing is ever
     * removed from a child.
     */
    private void fixinNonInheritanceInNewStructure(
            Map<String, HashMultimap<Permission, String>> newPermissionStructure) {
        logger.info("Consolidating the new permission structure");
        ArrayList<String> nodes = Lists.newArrayList(newPermissionStructure.keySet());
        Collections.sort(nodes);
        logger.debug("Sorted the nodes in parent->child order: {}", nodes);

        // we can do a single stack-based operation to do all the copying.
        Stack<String> previousNodes = new Stack<String>();
        for (String node : nodes) {
            while (!previousNodes.isEmpty()) {
                String previousNode = previousNodes.peek();
                // Nodes that are no parent of the current one are no parent of any later sorted
                // node either (only two levels under fixed root names are kept), so popping them
                // is final.
                if (node.startsWith(previousNode + "/")) {
                    // ok, we found the parent to copy from
                    logger.debug("Copying read/repo#edit permissions from [{}] to [{}]", previousNode, node);
                    Multimap<Permission, String> parentPermissions = newPermissionStructure.get(previousNode);
                    Multimap<Permission, String> myPermissions = newPermissionStructure.get(node);
                    // Only adds grants: a principal the child already holds is kept once by the
                    // HashMultimap, and the child's other permissions are untouched.
                    copyPermissions(parentPermissions, myPermissions, PlatformPermissions.READ);
                    copyPermissions(parentPermissions, myPermissions, PlatformPermissions.EDIT_REPO);
                    // The parent stays on the stack, so a later sibling under the same root finds
                    // it too.
                    break;
                } else {
                    // pop this node off the stack. It is no parent
                    previousNodes.pop();
                }
            }
            // Every node is pushed: a root so its children can find it, and a child so the next
            // node's walk can pop it.
            previousNodes.push(node);
        }
    }

    /**
     * Groups the kept child nodes by their exact grants and returns a map from each child path to
     * a directory path under its own root. Child nodes are paths with a '/' after the first
     * character, which excludes both roots and GLOBAL. Nodes with equal grant multimaps share one
     * directory name, so a root can gather several children into one directory.
     */
    private Map<String, String> mapToDirectories(
            Map<String, HashMultimap<Permission, String>> newPermissionStructure) {
        logger.info("Separating permission structure to groups");

        // Keep only nodes below a root, i.e. paths with a '/' after the leading one.
        Map<String, HashMultimap<Permission, String>> onlySubNodePermissions = Maps.filterKeys(newPermissionStructure, new Predicate<String>() {
            @Override
            public boolean apply(String input) {
                return input.indexOf("/", 1) > -1;
            }
        });

        // Index the sub-nodes by the name of their root node.
        ImmutableListMultimap<String, String> multimap = Multimaps.index(onlySubNodePermissions.keySet(), new Function<String, String>() {
            @Override
            public String apply(String input) {
                // The first segment is the root node name; it is turned into an absolute path when
                // the directory paths are built below.
                return PATH_SPLITTER.split(input).iterator().next();
            }
        });
        logger.trace("Indexed nodes from permission structure to roots: {}", multimap);

        logger.debug("Building mapping from permissions -> directories");
        // HashMultimap values serve as keys here and are compared by content. This lookup is only
        // used within this method, before later steps change those multimaps.
        Map<HashMultimap<Permission, String>, String> lookupPermissionToDirectoryMap = Maps.newHashMap();
        // Numbers follow hash-set order over the distinct grant sets, so which set gets which
        // number is not fixed. The numbering is shared across roots, so equal grants under two
        // roots get the same directory name in each. Example: three children under one root whose
        // grants form two distinct sets get migration-dir-1 and migration-dir-2, with the two
        // equally granted children in the same one.
        int groupNr = 1;
        HashSet<HashMultimap<Permission, String>> uniqueSubNodeOnlyPermissions = Sets.newHashSet(onlySubNodePermissions.values());
        for (HashMultimap<Permission, String> permissions : uniqueSubNodeOnlyPermissions) {
            lookupPermissionToDirectoryMap.put(permissions, DIRECTORY_PREFIX + (groupNr++));
        }
        logger.trace("Permission -> directory: {}", lookupPermissionToDirectoryMap);

        Map<String, String> nodeToGroup = Maps.newHashMap();
        for (Entry<String, Collection<String>> e : multimap.asMap().entrySet()) {
            String rootId = JcrPathHelper.getAbsolutePathFromId(e.getKey());
            Collection<String> nodesInRoot = e.getValue();
            for (String node : nodesInRoot) {
                HashMultimap<Permission, String> permissions = onlySubNodePermissions.get(node);
                String dirName = lookupPermissionToDirectoryMap.get(permissions);
                if (dirName != null) {
                    // The directory path is the root's absolute path and the directory name joined
                    // by a single '/'.
                    nodeToGroup.put(node, PATH_JOINER.join(rootId, dirName));
                }
            }
        }
        logger.debug("Mapped nodes to directories: {}", nodeToGroup);
        return nodeToGroup;
    }

    /**
     * Moves each grouped node's grants to its directory path. Children grouped together have equal
     * grants, so the puts for one directory store the same content whichever comes last. Iteration
     * runs over a copy of the keys because the map is changed inside the loop.
     */
    private void remapPermissionStructure(
            Map<String, HashMultimap<Permission, String>> newPermissionStructure,
            Map<String, String> groupMapping) {
        logger.info("Remapping the permission structure to groups.");
        for (String node : Sets.newHashSet(newPermissionStructure.keySet())) {
            String group = groupMapping.get(node);
            if (group != null) {
                HashMultimap<Permission, String> permissions = newPermissionStructure.get(node);
                newPermissionStructure.remove(node);
                newPermissionStructure.put(group, permissions);
            }
        }
    }

    /**
     * For each permission in EX_GLOBAL_PERMISSIONS granted at GLOBAL, adds its principals to every
     * real node path whose id the permission applies to. Afterwards the permission is removed from
     * the global grants, even if no node took it. With no GLOBAL entry, a fresh empty multimap is
     * used, so nothing is copied and nothing is stored.
     */
    private void mapGlobalPermissionsToConfigurationItems(
            Map<String, HashMultimap<Permission, String>> newPermissionStructure) {
        logger.info("Mapping old global permissions to configuration items.");
        HashMultimap<Permission, String> permissionPrincipals = newPermissionStructure.get(GLOBAL);
        if (permissionPrincipals == null) {
            permissionPrincipals = HashMultimap.create();
        }


        // A live filtered view of the keys. The loop below changes only values, never keys, so the
        // view stays valid.
        Set<String> nodes = Sets.filter(newPermissionStructure.keySet(), new Predicate<String>() {
            @Override
            public boolean apply(String input) {
                return !input.equals(GLOBAL);  // Only real nodes :)
            }
        });

        for (Permission permission : EX_GLOBAL_PERMISSIONS) {
            if (permissionPrincipals.containsKey(permission)) {
                for (String node : nodes) {
                    if (permission.isApplicableTo(JcrPathHelper.getIdFromAbsolutePath(node))) {
                        newPermissionStructure.get(node).putAll(permission, permissionPrincipals.get(permission));
                    }
                }
            }
            permissionPrincipals.removeAll(permission);
        }
    }

    /**
     * Each node under the applications root that holds repo#edit also gets import#remove for the
     * same principals. The match is on the node id starting with the applications root name, so
     * migration directories under that root match as well.
     */
    private void addImportRemoveToApplications(
            Map<String, HashMultimap<Permission, String>> newPermissionStructure) {
        logger.info("Adding import#remove to Applications with repo#edit");

        Set<Entry<String, HashMultimap<Permission, String>>> applications =
                Sets.filter(newPermissionStructure.entrySet(),
                        new Predicate<Entry<String, HashMultimap<Permission, String>>>() {
                            @Override
                            public boolean apply(
                                    Entry<String, HashMultimap<Permission, String>> input) {
                                boolean isApp = JcrPathHelper.getIdFromAbsolutePath(input.getKey()).startsWith(Metadata.ConfigurationItemRoot.APPLICATIONS.getRootNodeName());
                                boolean hasEditRepo = input.getValue().containsKey(PlatformPermissions.EDIT_REPO);
                                return isApp && hasEditRepo;
                            }
                        });

        for (Entry<String, HashMultimap<Permission, String>> app : applications) {
            // Copied to a plain set first, so the multimap is not read through its own live view
            // while it is being written.
            Set<String> principals = Sets.newHashSet(app.getValue().get(PlatformPermissions.EDIT_REPO));
            logger.debug("Add import#remove to [{}] for principals [{}]", app.getKey(), principals);
            app.getValue().putAll(DeployitPermissions.IMPORT_REMOVE, principals);
        }

    }

    /**
     * Clears the ACL of every node in the analysis map, using paths from before any move. It then
     * clears every configuration-item root, /tasks, /$configuration, and finally the repository
     * root. Nodes whose grants were dropped as too deep are still in the analysis map, so their
     * old ACLs are cleared as well.
     */
    private void clearAllAcls(Map<String, ListMultimap<Permission, String>> analyzedPermissionStructure,
                              RawRepository repository)
            throws RepositoryException {
        logger.info("Clearing out old permissions!");
        for (Entry<String, ListMultimap<Permission, String>> e : analyzedPermissionStructure.entrySet()) {
            String absoluteNodePath = e.getKey();
            ListMultimap<Permission, String> permissionToUser = e.getValue();
            // Ignore the global pseudo-node, it has no ACL of its own
            if (!absoluteNodePath.equals(GLOBAL)) {

                clearNodeAcl(repository, absoluteNodePath, permissionToUser);

            }
        }

        // Clear top-level nodes
        clearRoots(repository);

        // Tasks and $configuration
        clearAcl("/tasks", getAccessControlManager(repository));
        clearAcl("/$configuration", getAccessControlManager(repository));

        // Clear the repository root
        clearRepositoryRoot(repository);
    }

    /**
     * Clears the node's own ACL. When any deploy or undeploy permission was granted there, it also
     * clears the ACLs of the environment's members and dictionaries. With several such permissions
     * the related ACLs are cleared once per permission, which leaves the same empty result.
     */
    private void clearNodeAcl(RawRepository repository, String absoluteNodePath,
                              ListMultimap<Permission, String> permissionToUser)
            throws RepositoryException {
        clearAcl(absoluteNodePath, getAccessControlManager(repository));
        for (Permission permission : permissionToUser.keySet()) {
            if (hasRelatedAcls(permission)) {
                clearRelatedAcls(absoluteNodePath, repository);
            }
        }
    }

    /**
     * Reads the node's members and dictionaries properties as lists of node identifiers, resolves
     * each to a path through the session, and clears that path's ACL. The path must contain the
     * environments root name, or Preconditions throws IllegalArgumentException. A missing property
     * just means an empty list.
     */
    private void clearRelatedAcls(String absoluteAffectedNodePath, RawRepository repository)
            throws RepositoryException {
        logger.info("Clearing related ACL from [{}]", absoluteAffectedNodePath);
        Preconditions.checkArgument(absoluteAffectedNodePath.contains(Metadata.ConfigurationItemRoot.ENVIRONMENTS.getRootNodeName()), "Only environments have a related ACL (%s)", absoluteAffectedNodePath);
        Node environment = repository.read(absoluteAffectedNodePath);
        List<String> members = Lists.newArrayList();
        List<String> dictionaries = Lists.newArrayList();

        if (environment.hasProperty("members")) {
            // Lists.transform is lazy, so each value is converted while the loop below reads it,
            // and a failure surfaces there as UpgradeException.
            members = Lists.transform(Lists.newArrayList(environment.getProperty("members").getValues()), VALUE_TO_STRING);
        }
        if (environment.hasProperty("dictionaries")) {
            dictionaries = Lists.transform(Lists.newArrayList(environment.getProperty("dictionaries").getValues()), VALUE_TO_STRING);
        }
        for (String memberUuid : members) {
            String member = ((RawRepositoryImpl) repository).getSession().getNodeByIdentifier(memberUuid).getPath();
            logger.debug("Clearing ACL from member [{}] of environment [{}]", member, absoluteAffectedNodePath);
            clearAcl(member, getAccessControlManager(repository));
        }
        for (String dictUuid : dictionaries) {
            String dict = ((RawRepositoryImpl) repository).getSession().getNodeByIdentifier(dictUuid).getPath();
            logger.debug("Clearing ACL from dictionary [{}] of environment [{}]", dict, absoluteAffectedNodePath);
            clearAcl(dict, getAccessControlManager(repository));
        }
    }


    /**
     * Creates each distinct directory path once and marks it as a versionable, referenceable
     * Directory configuration item. It then moves every grouped node into its directory under the
     * node's own last path segment. Example: a node at /Environments/Dev mapped to
     * /Environments/migration-dir-2 moves to /Environments/migration-dir-2/Dev.
     */
    private void createNewRepositoryStructure(Map<String, String> nodeToDirMapping,
                                              RawRepository repository) throws RepositoryException {
        logger.info("Creating the new Repository structure.");
        String directoryType = Type.valueOf(Directory.class).toString();
        for (String dir : Sets.newHashSet(nodeToDirMapping.values())) {
            Node node = repository.create(dir);
            // An index other than 1 means a same-named sibling already existed, so the new node is
            // removed before failing rather than left as a duplicate.
            if (node.getIndex() != 1) {
                node.remove();
                throw new IllegalStateException("The impossible has happened, you already have a node called ["
                        + dir + "] in your repository. Please contact product-support@vendor.example");
            }
            node.addMixin("deployit:configurationItem");
            node.addMixin("{http://www.jcp.org/jcr/mix/1.0}referenceable");
            node.addMixin("{http://www.jcp.org/jcr/mix/1.0}versionable");
            node.setProperty("$configuration.item.type", directoryType);
            logger.debug("Created a [{}] at [{}]", directoryType, dir);
        }
        for (Entry<String, String> entry : nodeToDirMapping.entrySet()) {
            String node = entry.getKey();
            String dir = entry.getValue();
            String newLocation = PATH_JOINER.join(dir, Iterables.getLast(PATH_SPLITTER.split(node)));
            logger.debug("Moving [{}] to new location [{}]", node, newLocation);
            ((RawRepositoryImpl) repository).getSession().move(node, newLocation);
        }
    }

    /**
     * Writes each entry's grants: GLOBAL goes to the security node, and every other key is read as
     * a node path, which for grouped nodes is now the directory.
     */
    private void writeNewPermissions(
            Map<String, HashMultimap<Permission, String>> newPermissionStructure, List<Role> roles,
            RawRepository repository, Node securityNode) throws RepositoryException {
        logger.info("Writing the new permissions!");

        for (Entry<String, HashMultimap<Permission, String>> nodePermission : newPermissionStructure.entrySet()) {
            if (nodePermission.getKey().equals(GLOBAL)) {
                logger.info("Writing global permissions.");
                writeNewPermissions(nodePermission.getValue(), roles, securityNode);
            } else {
                writeNewNodePermissions(nodePermission.getKey(), nodePermission.getValue(), roles, repository);
            }
        }
    }

    private void writeNewNodePermissions(String absoluteNodePath,
                                         HashMultimap<Permission, String> permissionToUser, List<Role> roles,
                                         RawRepository repository)
            throws RepositoryException {
        logger.info("Writing new permissions for node [{}]", absoluteNodePath);
        writeNewPermissions(permissionToUser, roles, repository.read(absoluteNodePath));
    }

    /**
     * Stores, for each permission, the comma-joined ids of the roles named after its principals.
     * Example: a permission held by principals whose roles got ids 3 and 7 is written as "3,7", in
     * the multimap's iteration order. Maps.uniqueIndex needs distinct role names, which holds
     * because roles were made from a set of principals. Every principal here was gathered into
     * that set, so the lookup finds it.
     */
    private void writeNewPermissions(HashMultimap<Permission, String> permissionToUser, List<Role> roles,
                                     Node securityNode)
            throws RepositoryException {
        final ImmutableMap<String, Role> roleLookup = Maps.uniqueIndex(roles, new Function<Role, String>() {
            @Override
            public String apply(Role input) {
                return input.getName();
            }
        });
        Map<String, String> toWrite = Maps.newHashMap();
        for (Entry<Permission, Collection<String>> entry : permissionToUser.asMap().entrySet()) {
            toWrite.put(entry.getKey().getPermissionName(),
                    PRINCIPAL_JOINER.join(Iterables.transform(entry.getValue(), new Function<String, Integer>() {
                        @Override
                        public Integer apply(String input) {
                            return roleLookup.get(input).getId();
                        }
                    })));
        }
        JcrUtils.writeMap(securityNode, "securityPermissions", toWrite);
    }

    /**
     * Creates /$configuration/roleAssignments with one property per role, named after the role and
     * holding its id as a string, so each principal is assigned the role made for it.
     */
    private void writeRoleAssignments(List<Role> roles,
                                      RawRepository repository) throws RepositoryException {
        logger.info("Writing initial role assignments");

        Node node = repository.create("/$configuration/roleAssignments");
        for (Role role : roles) {
            node.setProperty(role.getName(), role.getId().toString());
        }
    }

    /**
     * Gives each principal a role named after it, with ids counting up from 1 in the set's
     * iteration order. The transformed view is copied into a list at once, so the counter runs
     * exactly once; re-iterating a lazy view would hand out new ids.
     */
    private List<Role> convertToRoles(Set<String> principals) {
        logger.info("Converting all principals to roles");
        // An AtomicInteger serves as a mutable counter that the anonymous function can reach
        // through a final variable.
        final AtomicInteger counter = new AtomicInteger(1);
        return Lists.newArrayList(Iterables.transform(principals, new Function<String, Role>() {
            @Override
            public Role apply(String input) {
                Role role = new Role(counter.getAndIncrement(), input);
                logger.debug("Giving principal [{}] role id [{}]", input, role.getId());
                return role;
            }
        }));
    }

    /**
     * Creates /$configuration/roles with one property per role, named by its id and holding its
     * name, the reverse of the role assignments.
     */
    private void writeRoles(List<Role> roles, RawRepository repository) throws RepositoryException {
        logger.info("Writing new Roles");

        Node roleNode = repository.create("/$configuration/roles");
        for (Role role : roles) {
            roleNode.setProperty(role.getId().toString(), role.getName());
        }
    }

    /**
     * Returns the union of all principals across every node, GLOBAL included, with duplicates
     * removed by the set.
     */
    private Set<String> gatherAllKnownPrincipals(Map<String, HashMultimap<Permission, String>> newPermissionStructure)
            throws RepositoryException {
        logger.info("Extracting all known principals");
        Set<String> principals = Sets.newHashSet();
        for (Entry<String, HashMultimap<Permission, String>> entry : newPermissionStructure.entrySet()) {
            logger.info("Extracting known principals from [{}]", entry.getKey());
            HashMultimap<Permission, String> value = entry.getValue();
            Collection<Collection<String>> ccprincipals = value.asMap().values();
            for (Collection<String> cprincipals : ccprincipals) {
                principals.addAll(cprincipals);
            }
        }
        return principals;
    }

    /**
     * The version this upgrade brings the repository to.
     */
    public Version upgradeVersion() {
        return Version.valueOf("deployit", "3.7.0");
    }

    /**
     * True only for the deploy-initial, deploy-upgrade and undeploy permissions.
     */
    private static boolean hasRelatedAcls(Permission permission) {
        return RELATED_ACL_PERMISSIONS.contains(permission);
    }

    /**
     * Decodes every value of an old permission property into a pair of permission and node id or
     * GLOBAL. The result is a lazy view, so decoding and its failures happen while the caller
     * iterates.
     */
    private static List<Tuple<Permission, String>> transformValuesToPermissions(Property property) throws RepositoryException {
        Value[] values = property.getValues();
        return Lists.transform(Lists.newArrayList(values), new Function<Value, Tuple<Permission, String>>() {
            @Override
            public Tuple<Permission, String> apply(Value input) {
                try {
                    return decodePermissionString(input.getString());
                } catch (RepositoryException e) {
                    logger.error("Exception while migrating security: ", e);
                    throw new UpgradeException("Please read the server log to see what went wrong with migration of security.");
                }
            }
        });
    }

    /**
     * Picks the first permission in Permission.getAll() whose name is a prefix of the string, so
     * the order of that list decides between names that prefix one another. A string matching no
     * permission stops the upgrade with a RuntimeException.
     */
    private static Tuple<Permission, String> decodePermissionString(String permissionString) {
        for (Permission permission : Permission.getAll()) {
            if (permissionString.startsWith(permission.getPermissionName())) {
                return decodePermissionString(permissionString, permission);
            }
        }
        throw new RuntimeException("PermissionString " + permissionString + " could not be decoded");
    }

    /**
     * The node id starts one character after the permission name, skipping a separator. Example:
     * with a 9-character name the id starts at index 10. A string of 10 characters or fewer gives
     * GLOBAL, while the name, a separator and "Environments$Dev" give "Environments/Dev", since
     * every '$' is replaced by '/'.
     */
    private static Tuple<Permission, String> decodePermissionString(String permissionString, Permission permission) {
        int permissionNameCiSeparatorIndex = permission.getPermissionName().length() + 1;
        if (permissionNameCiSeparatorIndex >= permissionString.length()) {
            return new Tuple<Permission, String>(permission, GLOBAL);
        }
        String ciName = permissionString.substring(permissionNameCiSeparatorIndex).replace("$", "/");
        return new Tuple<Permission, String>(permission, ciName);
    }

    /**
     * Adds the parent's principals for one permission to the child; if the parent lacks that
     * permission, nothing changes.
     */
    private static void copyPermissions(Multimap<Permission, String> parentPermissions,
                                        Multimap<Permission, String> myPermissions, Permission permission) {
        if (parentPermissions.containsKey(permission)) {
            myPermissions.putAll(permission, parentPermissions.get(permission));
        }
    }

    /**
     * Requires the repository to be a RawRepositoryImpl, since the session is only reachable
     * through that class; the same cast is used for every session access here.
     */
    private static AccessControlManager getAccessControlManager(RawRepository repository)
            throws RepositoryException {
        return ((RawRepositoryImpl) repository).getSession().getAccessControlManager();
    }

    /**
     * Removes every entry from each Jackrabbit ACL on the path and writes the emptied list back
     * with setPolicy, without which the removal would not take effect. The entries come back as an
     * array, so removing them inside the loop does not disturb the iteration.
     */
    private static void clearAcl(String absoluteAffectedNodePath, AccessControlManager accessControlManager)
            throws RepositoryException {
        logger.info("Clearing ACL from [{}]", absoluteAffectedNodePath);
        AccessControlPolicy[] policies = accessControlManager.getPolicies(absoluteAffectedNodePath);
        for (AccessControlPolicy policy : policies) {
            if (policy instanceof JackrabbitAccessControlList) {
                JackrabbitAccessControlList acl = (JackrabbitAccessControlList) policy;
                for (AccessControlEntry ace : acl.getAccessControlEntries()) {
                    acl.removeAccessControlEntry(ace);
                }
                accessControlManager.setPolicy(absoluteAffectedNodePath, policy);
            }
        }
    }

    /**
     * Clears the ACL of each existing configuration-item root other than NESTED; roots with no
     * node are skipped.
     */
    private static void clearRoots(RawRepository repository) throws RepositoryException {
        logger.info("Clearing ACL on Root nodes.");
        for (Metadata.ConfigurationItemRoot root : EnumSet.complementOf(EnumSet.of(Metadata.ConfigurationItemRoot.NESTED))) {
            String rootPath = JcrPathHelper.getAbsolutePathFromId(root.getRootNodeName());
            if (exists(repository, rootPath)) {
                clearAcl(rootPath, getAccessControlManager(repository));
            }
        }
    }

    /**
     * Checks existence through the session, which answers false for a missing path instead of
     * throwing.
     */
    private static boolean exists(RawRepository repository, String rootPath) throws RepositoryException {
        return ((RawRepositoryImpl) repository).getSession().nodeExists(rootPath);
    }

    /**
     * Clearing comes first so that the everyone-read entry added next is not removed again; the
     * root is left readable by everyone.
     */
    private static void clearRepositoryRoot(RawRepository repository) throws RepositoryException {
        logger.info("Clearing the repository root...");
        clearAcl("/", getAccessControlManager(repository));
        grantEveryoneReadAccess("/", getAccessControlManager(repository));
    }

    /**
     * Adds an allow entry for jcr:read for the everyone principal to each Jackrabbit ACL found on
     * the path, then stores the list with setPolicy.
     */
    private static void grantEveryoneReadAccess(String absPath, AccessControlManager accessControlManager)
            throws RepositoryException {
        for (AccessControlPolicy policy : accessControlManager.getPolicies(absPath)) {
            if (policy instanceof JackrabbitAccessControlList) {
                JackrabbitAccessControlList acl = (JackrabbitAccessControlList) policy;
                Privilege privilege = accessControlManager.privilegeFromName(Privilege.JCR_READ);
                acl.addAccessControlEntry(EveryonePrincipal.getInstance(), new Privilege[]{privilege});
                accessControlManager.setPolicy("/", policy);
            }
        }
    }

    /**
     * Declared last but static, so it is set during class initialisation, before any upgrade
     * method runs.
     */
    private static final Logger logger = LoggerFactory.getLogger(Deployit37Security.class);

}
