package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.reflect.Type;

/**
 * What {@link RepositoryService#list} looks for: items of a type (or a subtype), with a name, directly below a parent.
 * Whatever is not set does not restrict the search.
 */
public class SearchParameters {

    private Type type;
    private String name;
    private String parent;

    public SearchParameters setType(Type type) {
        this.type = type;
        return this;
    }

    public SearchParameters setName(String name) {
        this.name = name;
        return this;
    }

    public SearchParameters setParent(String parent) {
        this.parent = parent;
        return this;
    }

    Type getType() {
        return type;
    }

    String getName() {
        return name;
    }

    String getParent() {
        return parent;
    }
}
