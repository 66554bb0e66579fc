package com.torrotro.deployit.server.api.util;

/**
 * Builds repository ids.
 */
public final class IdGenerator {

    private IdGenerator() {
    }

    /**
     * @return the id of the child named name under parentId.
     */
    public static String generateId(String parentId, String name) {
        return parentId + "/" + name;
    }
}
