package com.torrotro.deployit.server.api.repository;

import java.util.List;

import javax.jcr.Node;

import com.torrotro.deployit.plugin.api.reflect.Type;

/**
 * Direct access to the repository's JCR nodes, for upgrades and recovery. Paths are absolute node paths.
 */
public interface RawRepository {

    /** The node at the path; fails when there is none. */
    Node read(String path);

    /** Adds a node at the path; its parent must exist. */
    Node create(String path);

    /** The configuration item nodes of exactly this type. */
    List<Node> findNodesByType(Type type);
}
