package com.torrotro.deployit.repository;

import java.util.List;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

/**
 * Stores configuration items. Ids are paths below a root, e.g. "Environments/Dev/Host"; the parent of a new item
 * must exist (or be created in the same call).
 */
public interface RepositoryService {

    /** Creates the items in one go; a parent may be among them. */
    void create(ConfigurationItem... items);

    /** Reads the item with its properties and the items it references; artifacts come without their files. */
    <T extends ConfigurationItem> T read(String id);

    /** As {@link #read(String)}, with the files of the artifacts read copied into the work directory. */
    <T extends ConfigurationItem> T read(String id, WorkDir workDir);

    void update(ConfigurationItem... items);

    /** Deletes the items and everything below them. */
    void delete(String... ids);

    boolean exists(String id);

    List<ConfigurationItemData> list(SearchParameters parameters);

    /** Stores all changes of the change set at once, or none. */
    void execute(ChangeSet changeSet);

    /** Refuses (with a DeployitException) a change set that deletes an item that another item still references. */
    void checkReferentialIntegrity(ChangeSet changeSet);
}
