/*
 * Collects items into four lists, one per kind of change, which the repository reads back through
 * package-private getters and applies or checks in one call. Adding only appends, so an item may
 * appear twice or in several lists.
 */
package com.torrotro.deployit.repository;

import java.util.List;

import com.google.common.collect.Lists;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

/**
 * Items to create, update, create or update, and delete, stored together by {@link RepositoryService#execute}.
 */
public class ChangeSet {

    /**
     * Each list keeps insertion order; nothing is read until the set is executed or checked.
     */
    private final List<ConfigurationItem> creates = Lists.newArrayList();
    private final List<ConfigurationItem> updates = Lists.newArrayList();
    private final List<ConfigurationItem> createOrUpdates = Lists.newArrayList();
    private final List<ConfigurationItem> deletes = Lists.newArrayList();

    public void create(ConfigurationItem item) {
        creates.add(item);
    }

    public void update(ConfigurationItem item) {
        updates.add(item);
    }

    public void createOrUpdate(ConfigurationItem item) {
        createOrUpdates.add(item);
    }

    public void delete(ConfigurationItem item) {
        deletes.add(item);
    }

    /**
     * The getters hand out the live lists, so changing what they return changes this set.
     */
    List<ConfigurationItem> getCreates() {
        return creates;
    }

    List<ConfigurationItem> getUpdates() {
        return updates;
    }

    List<ConfigurationItem> getCreateOrUpdates() {
        return createOrUpdates;
    }

    List<ConfigurationItem> getDeletes() {
        return deletes;
    }
}
