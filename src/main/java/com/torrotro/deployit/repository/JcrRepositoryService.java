/*
 * Keeps configuration items in a JCR workspace, each public call running as one session callback
 * of the template. Writes go through a change set: items that may exist are split into creates and
 * updates by node existence, creates are made parent first, then the properties of all created and
 * updated items are written, deletions follow, and a single save ends the call. Reads build an
 * item from its node recursively, sharing one map of items already read so repeated and circular
 * references yield one instance, and may copy artifact files into a work directory. Referential
 * checks compare incoming and outgoing references with the deleted ids.
 */
package com.torrotro.deployit.repository;

import static com.torrotro.deployit.repository.JcrPathHelper.getAbsolutePathFromId;
import static com.torrotro.deployit.repository.JcrPathHelper.getIdFromAbsolutePath;
import static com.torrotro.deployit.upgrade.RawRepositoryImpl.CONFIGURATION_ITEM_MIXIN;
import static com.torrotro.deployit.upgrade.RawRepositoryImpl.TYPE_PROPERTY;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.jcr.query.QueryResult;
import javax.jcr.query.qom.Constraint;
import javax.jcr.query.qom.QueryObjectModelConstants;
import javax.jcr.query.qom.QueryObjectModelFactory;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.jcr.JcrUtils;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.plugin.api.udm.artifact.FolderArtifact;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.local.LocalFile;

/**
 * {@link RepositoryService} on the JCR repository. An item is the node at its id (below the root nodes Applications,
 * Environments, Configuration), of mixin types deployit:configurationItem, mix:referenceable and mix:versionable,
 * with its type name in "$configuration.item.type". Properties are JCR properties of the same name; a reference to
 * another item is a JCR REFERENCE, so the repository itself refuses to delete an item that is still referenced. Items
 * held as containment (e.g. the deployables of a package) are the child nodes. An artifact's file is kept in the
 * binary "$data" (a folder as a zip) with its name in "$fileName". Passwords are stored encrypted with the password
 * encryption key ({@link PasswordEncrypter}).
 */
public class JcrRepositoryService implements RepositoryService {

    /**
     * Node properties holding an artifact's file content and its file name, written by writeData
     * and read back by readData.
     */
    static final String DATA = "$data";
    static final String FILE_NAME = "$fileName";

    /**
     * Every public method hands its work to this template as a callback that receives the session.
     */
    private final JcrTemplate jcrTemplate;

    public JcrRepositoryService(JcrTemplate jcrTemplate) {
        this.jcrTemplate = jcrTemplate;
    }

    @Override
    public void create(final ConfigurationItem... items) {
        // Wrapping the items in a change set stores them in one save, which lets a parent and its
        // children be created in the same call.
        ChangeSet changeSet = new ChangeSet();
        for (ConfigurationItem item : items) {
            changeSet.create(item);
        }
        execute(changeSet);
    }

    @Override
    public <T extends ConfigurationItem> T read(String id) {
        // Without a work directory, artifact content stays in the repository and the item read
        // carries no file.
        return read(id, null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends ConfigurationItem> T read(final String id, final WorkDir workDir) {
        return (T) jcrTemplate.execute(new JcrCallback<ConfigurationItem>() {
            @Override
            public ConfigurationItem doInJcr(Session session) throws RepositoryException {
                // A fresh map per read, so instances are shared within one read only, never across
                // calls.
                return readItem(session, id, Maps.<String, ConfigurationItem> newHashMap(), workDir);
            }
        });
    }

    @Override
    public void update(ConfigurationItem... items) {
        // Routed through execute as updates; each item's node must already exist or getNode throws
        // NotFoundException.
        ChangeSet changeSet = new ChangeSet();
        for (ConfigurationItem item : items) {
            changeSet.update(item);
        }
        execute(changeSet);
    }

    @Override
    public void delete(final String... ids) {
        jcrTemplate.execute(new JcrCallback<Object>() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {
                // Removing a node removes its subtree; an unknown id throws NotFoundException from
                // getNode, so save is reached only when every id exists.
                for (String id : ids) {
                    getNode(session, id).remove();
                }
                session.save();
                return null;
            }
        });
    }

    @Override
    public boolean exists(final String id) {
        return jcrTemplate.execute(new JcrCallback<Boolean>() {
            @Override
            public Boolean doInJcr(Session session) throws RepositoryException {
                // Only checks that some node is at the path, not that it is a configuration item.
                return session.nodeExists(getAbsolutePathFromId(id));
            }
        });
    }

    @Override
    public List<ConfigurationItemData> list(final SearchParameters parameters) {
        return jcrTemplate.execute(new JcrCallback<List<ConfigurationItemData>>() {
            @Override
            public List<ConfigurationItemData> doInJcr(Session session) throws RepositoryException {
                // Builds a query object model query over nodes with the item mixin, under the
                // selector name "ci" that every constraint below refers to.
                QueryObjectModelFactory qf = session.getWorkspace().getQueryManager().getQOMFactory();
                ValueFactory vf = session.getValueFactory();
                List<Constraint> constraints = Lists.newArrayList();
                if (parameters.getType() != null) {
                    Constraint anyType = null;
                    // The requested type matches itself and each subtype, ORed together; a type
                    // with two subtypes yields three equality tests on the type property.
                    for (Type type : withSubtypes(parameters.getType())) {
                        Constraint isType = qf.comparison(qf.propertyValue("ci", TYPE_PROPERTY), QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO,
                                qf.literal(vf.createValue(type.toString())));
                        anyType = anyType == null ? isType : qf.or(anyType, isType);
                    }
                    constraints.add(anyType);
                }
                if (parameters.getName() != null) {
                    // The name is compared with the last path segment only, so "Host" finds both
                    // "Environments/Dev/Host" and "Environments/Test/Host".
                    constraints.add(qf.comparison(qf.nodeLocalName("ci"), QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO,
                            qf.literal(vf.createValue(parameters.getName()))));
                }
                if (parameters.getParent() != null) {
                    // childNode matches direct children of the parent path only, not deeper
                    // descendants.
                    constraints.add(qf.childNode("ci", getAbsolutePathFromId(parameters.getParent())));
                }
                // The constraints present are ANDed left to right; with no parameter set, all
                // stays null and the query returns every item node.
                Constraint all = null;
                for (Constraint constraint : constraints) {
                    all = all == null ? constraint : qf.and(all, constraint);
                }
                QueryResult result = qf.createQuery(qf.selector(CONFIGURATION_ITEM_MIXIN, "ci"), all, null, null).execute();
                List<ConfigurationItemData> found = Lists.newArrayList();
                // Each result is reduced to its id, the node path without the leading slash, and
                // its stored type name.
                for (Node node : org.apache.jackrabbit.commons.JcrUtils.getNodes(result)) {
                    found.add(new ConfigurationItemData(getIdFromAbsolutePath(node.getPath()), Type.valueOf(node.getProperty(TYPE_PROPERTY).getString())));
                }
                return found;
            }
        });
    }

    @Override
    public void execute(final ChangeSet changeSet) {
        jcrTemplate.execute(new JcrCallback<Object>() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {
                // Copies, so adding createOrUpdate items here leaves the caller's change set
                // unchanged.
                List<ConfigurationItem> toCreate = Lists.newArrayList(changeSet.getCreates());
                List<ConfigurationItem> toUpdate = Lists.newArrayList(changeSet.getUpdates());
                // Each createOrUpdate item goes to updates if its node exists before any creation
                // in this call, otherwise to creates.
                for (ConfigurationItem item : changeSet.getCreateOrUpdates()) {
                    (session.nodeExists(getAbsolutePathFromId(item.getId())) ? toUpdate : toCreate).add(item);
                }
                // Parents first, so that a parent and its children can be created together.
                Collections.sort(toCreate, new Comparator<ConfigurationItem>() {
                    @Override
                    public int compare(ConfigurationItem o1, ConfigurationItem o2) {
                        // Depth is the number of id segments, so "Environments/Dev" (2) sorts
                        // before "Environments/Dev/Host" (3); the sort is stable, so items of
                        // equal depth keep their order.
                        return depth(o1.getId()) - depth(o2.getId());
                    }
                });
                for (ConfigurationItem item : toCreate) {
                    createNode(session, item);
                }
                // References are written once all new nodes exist.
                for (ConfigurationItem item : Iterables.concat(toCreate, toUpdate)) {
                    // getNode throws NotFoundException for an update whose node does not exist,
                    // and writeProperties throws the same for a reference to an item with no node.
                    writeProperties(session, getNode(session, item.getId()), item);
                }
                // Deletions run after all writes and skip ids with no node, unlike
                // delete(String...), which throws on them.
                for (ConfigurationItem item : changeSet.getDeletes()) {
                    if (session.nodeExists(getAbsolutePathFromId(item.getId()))) {
                        getNode(session, item.getId()).remove();
                    }
                }
                // The single save commits creations, writes and removals together; if anything
                // above throws, save is not reached.
                session.save();
                return null;
            }
        });
    }

    @Override
    public void checkReferentialIntegrity(final ChangeSet changeSet) {
        jcrTemplate.execute(new JcrCallback<Object>() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {
                // All deleted ids are collected first, so references among items deleted together
                // are allowed.
                List<String> deleted = Lists.newArrayList();
                for (ConfigurationItem item : changeSet.getDeletes()) {
                    deleted.add(item.getId());
                }
                for (ConfigurationItem item : changeSet.getDeletes()) {
                    if (session.nodeExists(getAbsolutePathFromId(item.getId()))) {
                        checkNotReferenced(getNode(session, item.getId()), deleted);
                    }
                }
                // Pending writes are checked too: a CI reference from a created or updated item
                // into a deleted subtree is refused.
                for (ConfigurationItem item : Iterables.concat(changeSet.getCreates(), changeSet.getUpdates(), changeSet.getCreateOrUpdates())) {
                    for (PropertyDescriptor property : item.getType().getDescriptor().getPropertyDescriptors()) {
                        for (ConfigurationItem referenced : referencedItems(property, item)) {
                            if (isBelowAny(referenced.getId(), deleted)) {
                                throw new DeployitException("Cannot delete [%s]: [%s] refers to it", referenced.getId(), item.getId());
                            }
                        }
                    }
                }
                return null;
            }
        });
    }

    /**
     * Walks the node and its subtree, since removing a node removes its descendants; each incoming
     * reference must come from the deleted set or from below /jcr:system.
     */
    private void checkNotReferenced(Node node, List<String> deleted) throws RepositoryException {
        for (PropertyIterator references = node.getReferences(); references.hasNext();) {
            // A reference is a property, so its parent node is the referring item.
            String referrer = references.nextProperty().getParent().getPath();
            // Referrers below /jcr:system, where JCR keeps version storage for mix:versionable
            // nodes, are ignored.
            if (!referrer.startsWith("/jcr:system") && !isBelowAny(getIdFromAbsolutePath(referrer), deleted)) {
                throw new DeployitException("Cannot delete [%s]: [%s] still refers to it", getIdFromAbsolutePath(node.getPath()),
                        getIdFromAbsolutePath(referrer));
            }
        }
        for (NodeIterator children = node.getNodes(); children.hasNext();) {
            checkNotReferenced(children.nextNode(), deleted);
        }
    }

    /**
     * The "/" suffix keeps siblings apart: "Environments/Dev/Host" is below "Environments/Dev",
     * but "Environments/Dev2" is not.
     */
    private static boolean isBelowAny(String id, List<String> ids) {
        for (String candidate : ids) {
            if (id.equals(candidate) || id.startsWith(candidate + "/")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts segments: "Applications/App/1.0" gives 3.
     */
    private static int depth(String id) {
        return id.split("/").length;
    }

    /**
     * Adds the type itself to its registered subtypes; being a set, a repeated type appears once.
     */
    private static Set<Type> withSubtypes(Type type) {
        Set<Type> types = Sets.newHashSet(DescriptorRegistry.getSubtypes(type));
        types.add(type);
        return types;
    }

    /**
     * Turns a missing node into NotFoundException before session.getNode is called.
     */
    private static Node getNode(Session session, String id) throws RepositoryException {
        String path = getAbsolutePathFromId(id);
        if (!session.nodeExists(path)) {
            throw new NotFoundException("Repository entity [%s] not found", id);
        }
        return session.getNode(path);
    }

    private void createNode(Session session, ConfigurationItem item) throws RepositoryException {
        String path = getAbsolutePathFromId(item.getId());
        // An existing node is refused, which is why createOrUpdate items are split by existence
        // beforehand.
        if (session.nodeExists(path)) {
            throw new DeployitException("Repository entity [%s] already exists", item.getId());
        }
        // For "/Environments/Dev/Host" the last slash gives parent "/Environments/Dev" and name
        // "Host"; for "/Environments" the slash is at 0, so a top-level node is always refused and
        // the roots must exist already.
        int slash = path.lastIndexOf('/');
        String parentPath = slash == 0 ? "/" : path.substring(0, slash);
        if (slash == 0 || !session.nodeExists(parentPath)) {
            throw new NotFoundException("Cannot create [%s]: its parent [%s] does not exist", item.getId(), getIdFromAbsolutePath(parentPath));
        }
        Node node = session.getNode(parentPath).addNode(path.substring(slash + 1));
        // mix:referenceable gives the node an identifier, so other items can hold REFERENCE values
        // to it.
        node.addMixin(CONFIGURATION_ITEM_MIXIN);
        node.addMixin("mix:referenceable");
        node.addMixin("mix:versionable");
        // The stored type name is what list filters on and what readItem uses to choose the
        // descriptor.
        node.setProperty(TYPE_PROPERTY, item.getType().toString());
    }

    private void writeProperties(Session session, Node node, ConfigurationItem item) throws RepositoryException {
        ValueFactory vf = session.getValueFactory();
        for (PropertyDescriptor property : item.getType().getDescriptor().getPropertyDescriptors()) {
            String name = property.getName();
            Object value = property.get(item);
            // Contained items are child nodes stored as items of their own, so the property is not
            // written here.
            if (property.isAsContainment()) {
                continue;
            }
            // A null value removes the stored property, so an update clears a value instead of
            // keeping the old one.
            if (value == null) {
                if (node.hasProperty(name)) {
                    node.getProperty(name).remove();
                }
                continue;
            }
            switch (property.getKind()) {
            case BOOLEAN:
                node.setProperty(name, (Boolean) value);
                break;
            case INTEGER:
                // JCR has no int property, so any Number is stored as a long.
                node.setProperty(name, ((Number) value).longValue());
                break;
            case DATE:
                // JCR DATE values are Calendars, so the Date is wrapped in one in the default time
                // zone.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime((Date) value);
                node.setProperty(name, calendar);
                break;
            case SET_OF_STRING:
            case LIST_OF_STRING:
                // Stored as a multi-valued string property in the collection's iteration order.
                node.setProperty(name, ((Collection<?>) value).toArray(new String[0]));
                break;
            case MAP_STRING_STRING:
                @SuppressWarnings("unchecked")
                Map<String, String> map = (Map<String, String>) value;
                JcrUtils.writeMap(node, name, map);
                break;
            case CI:
            case SET_OF_CI:
            case LIST_OF_CI:
                // Each referenced item must already have a node here, which is why all creates run
                // before this loop.
                List<Value> references = Lists.newArrayList();
                for (ConfigurationItem referenced : referencedItems(property, item)) {
                    references.add(vf.createValue(getNode(session, referenced.getId())));
                }
                if (property.getKind() == PropertyKind.CI) {
                    // For CI kind with a non-null value, referencedItems returns exactly one item,
                    // so index 0 exists.
                    node.setProperty(name, references.get(0));
                } else {
                    // The type is given explicitly so that an empty collection still stores an
                    // empty REFERENCE array.
                    node.setProperty(name, references.toArray(new Value[references.size()]), PropertyType.REFERENCE);
                }
                break;
            default:
                // Enums are stored by constant name and other values by toString; passwords are
                // encrypted before storing.
                String string = value instanceof Enum ? ((Enum<?>) value).name() : value.toString();
                node.setProperty(name, property.isPassword() ? PasswordEncrypter.encrypt(string) : string);
            }
        }
        // Without a file, any stored $data and $fileName are left as they are.
        if (item instanceof Artifact && ((Artifact) item).getFile() != null) {
            writeData(session, node, (Artifact) item);
        }
    }

    /**
     * Shared by writing and checking so both agree on what counts as a reference: null values,
     * containment and non-CI kinds yield an empty collection.
     */
    private static Collection<ConfigurationItem> referencedItems(PropertyDescriptor property, ConfigurationItem item) {
        Object value = property.get(item);
        if (value == null || property.isAsContainment()) {
            return Collections.emptyList();
        }
        switch (property.getKind()) {
        case CI:
            return Collections.singletonList((ConfigurationItem) value);
        case SET_OF_CI:
        case LIST_OF_CI:
            @SuppressWarnings("unchecked")
            Collection<ConfigurationItem> items = (Collection<ConfigurationItem>) value;
            return items;
        default:
            return Collections.emptyList();
        }
    }

    private void writeData(Session session, Node node, Artifact artifact) throws RepositoryException {
        OverthereFile file = artifact.getFile();
        try {
            // A folder is zipped in memory first; a plain file is streamed from its source.
            InputStream in = file.isDirectory() ? zip(file) : file.getInputStream();
            try {
                Binary binary = session.getValueFactory().createBinary(in);
                node.setProperty(DATA, binary);
                binary.dispose();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new RuntimeIOException("Cannot store the file of " + artifact.getId(), e);
        }
        // The name is kept so readData can restore the file under its own name.
        node.setProperty(FILE_NAME, file.getName());
    }

    private ConfigurationItem readItem(Session session, String id, Map<String, ConfigurationItem> read, WorkDir workDir) throws RepositoryException {
        if (read.containsKey(id)) {
            return read.get(id);
        }
        Node node = getNode(session, id);
        Descriptor descriptor = Type.valueOf(node.getProperty(TYPE_PROPERTY).getString()).getDescriptor();
        ConfigurationItem item = descriptor.newInstance(id);
        // Registered before its properties are read, so a cycle such as A referring to B and B
        // back to A ends at this instance instead of recursing without end.
        read.put(id, item);
        for (PropertyDescriptor property : descriptor.getPropertyDescriptors()) {
            // Containment values come from the node tree; other values come from the same-named
            // property, or null when it is absent, which leaves the new instance's own value.
            Object value = property.isAsContainment() ? readContainment(session, node, property, read, workDir)
                    : node.hasProperty(property.getName()) ? readValue(session, node.getProperty(property.getName()), property, read, workDir) : null;
            if (value != null) {
                property.set(item, value);
            }
        }
        // Artifact content is only copied out when a work directory is given.
        if (workDir != null && item instanceof Artifact && node.hasProperty(DATA)) {
            readData(node, (Artifact) item, workDir);
        }
        return item;
    }

    private Object readContainment(Session session, Node node, PropertyDescriptor property, Map<String, ConfigurationItem> read, WorkDir workDir)
            throws RepositoryException {
        // A single CI containment points up to the containing item, the parent node; under a node
        // without the item mixin, such as a root, it reads as null.
        if (property.getKind() == PropertyKind.CI) {
            Node parent = node.getParent();
            return parent.isNodeType(CONFIGURATION_ITEM_MIXIN) ? readItem(session, getIdFromAbsolutePath(parent.getPath()), read, workDir) : null;
        }
        // LIST_OF_CI keeps child order in a list; any other kind gets an insertion-ordered set.
        Collection<ConfigurationItem> children = property.getKind() == PropertyKind.LIST_OF_CI ? Lists.<ConfigurationItem> newArrayList()
                : Sets.<ConfigurationItem> newLinkedHashSet();
        for (NodeIterator nodes = node.getNodes(); nodes.hasNext();) {
            Node child = nodes.nextNode();
            // Only children whose stored type is an instance of the property's referenced type are
            // collected, so one node can hold children for several containment properties.
            if (child.isNodeType(CONFIGURATION_ITEM_MIXIN)
                    && Type.valueOf(child.getProperty(TYPE_PROPERTY).getString()).instanceOf(property.getReferencedType())) {
                children.add(readItem(session, getIdFromAbsolutePath(child.getPath()), read, workDir));
            }
        }
        return children;
    }

    private Object readValue(Session session, Property jcrProperty, PropertyDescriptor property, Map<String, ConfigurationItem> read, WorkDir workDir)
            throws RepositoryException {
        switch (property.getKind()) {
        case BOOLEAN:
            return jcrProperty.getBoolean();
        case INTEGER:
            // Stored as a long by writeProperties and cast back to int.
            return (int) jcrProperty.getLong();
        case DATE:
            return jcrProperty.getDate().getTime();
        case SET_OF_STRING:
        case LIST_OF_STRING:
            Collection<String> strings = property.getKind() == PropertyKind.SET_OF_STRING ? Sets.<String> newLinkedHashSet() : Lists.<String> newArrayList();
            for (Value value : jcrProperty.getValues()) {
                strings.add(value.getString());
            }
            return strings;
        case MAP_STRING_STRING:
            return JcrUtils.readMap(jcrProperty);
        case CI:
            // getNode dereferences the single REFERENCE value to its target node.
            return readItem(session, getIdFromAbsolutePath(jcrProperty.getNode().getPath()), read, workDir);
        case SET_OF_CI:
        case LIST_OF_CI:
            Collection<ConfigurationItem> items = property.getKind() == PropertyKind.SET_OF_CI ? Sets.<ConfigurationItem> newLinkedHashSet()
                    : Lists.<ConfigurationItem> newArrayList();
            for (Value value : jcrProperty.getValues()) {
                // The string of a REFERENCE value is the target's identifier, resolved here to a
                // node and then to an id by its path.
                items.add(readItem(session, getIdFromAbsolutePath(session.getNodeByIdentifier(value.getString()).getPath()), read, workDir));
            }
            return items;
        default:
            // Enums and other plain kinds come back as the stored string; passwords are decrypted
            // first.
            return property.isPassword() ? PasswordEncrypter.decrypt(jcrProperty.getString()) : jcrProperty.getString();
        }
    }

    private void readData(Node node, Artifact artifact, WorkDir workDir) throws RepositoryException {
        // With work directory "/tmp/w", id "Applications/App/1.0/war" and file name "app.war", the
        // file goes to "/tmp/w/Applications/App/1.0/war/app.war".
        File file = new File(new File(workDir.getPath(), artifact.getId()), node.getProperty(FILE_NAME).getString());
        Binary binary = node.getProperty(DATA).getBinary();
        try {
            InputStream in = binary.getStream();
            try {
                // Folder artifacts were stored as a zip and are unpacked into a directory of the
                // stored name.
                if (artifact instanceof FolderArtifact) {
                    unzip(in, file);
                } else {
                    copy(in, file);
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new RuntimeIOException("Cannot copy the file of " + artifact.getId() + " into " + workDir.getPath(), e);
        } finally {
            // Disposed in finally, whether the copy succeeds or not.
            binary.dispose();
        }
        // The artifact now points at the local copy, not at the repository.
        artifact.setFile(LocalFile.valueOf(file));
    }

    private static InputStream zip(OverthereFile folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The whole archive is built in memory, so a folder's zipped size must fit in the heap.
        ZipOutputStream zip = new ZipOutputStream(bytes);
        addToZip(zip, folder, "");
        // Closing writes the archive's trailing directory; the bytes are complete only after it.
        zip.close();
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    /**
     * Entry names are relative to the zipped folder: a file a.txt in a subfolder sub becomes the
     * entries "sub/" and "sub/a.txt".
     */
    private static void addToZip(ZipOutputStream zip, OverthereFile folder, String prefix) throws IOException {
        for (OverthereFile file : folder.listFiles()) {
            if (file.isDirectory()) {
                // Directories get entries of their own ending in "/", which unzip turns into
                // folders, so empty folders survive.
                zip.putNextEntry(new ZipEntry(prefix + file.getName() + "/"));
                addToZip(zip, file, prefix + file.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + file.getName()));
                InputStream in = file.getInputStream();
                try {
                    ByteStreams.copy(in, zip);
                } finally {
                    in.close();
                }
            }
        }
    }

    private static void unzip(InputStream in, File folder) throws IOException {
        // Created up front so an empty archive still yields the folder.
        folder.mkdirs();
        ZipInputStream zip = new ZipInputStream(in);
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            // Entry names are taken as paths relative to the target folder.
            File target = new File(folder, entry.getName());
            if (entry.isDirectory()) {
                target.mkdirs();
            } else {
                copy(zip, target);
            }
        }
    }

    private static void copy(InputStream in, File file) throws IOException {
        // Parent directories are created first, as the target may lie several levels below the
        // work directory.
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            ByteStreams.copy(in, out);
        } finally {
            out.close();
        }
    }
}
