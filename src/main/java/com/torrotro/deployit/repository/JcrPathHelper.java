package com.torrotro.deployit.repository;

/**
 * Maps a configuration item id such as "Environments/Dev/Host" to its node path "/Environments/Dev/Host" and back.
 */
public class JcrPathHelper {

    public static String getAbsolutePathFromId(String id) {
        return id.startsWith("/") ? id : "/" + id;
    }

    public static String getIdFromAbsolutePath(String absolutePath) {
        return absolutePath.startsWith("/") ? absolutePath.substring(1) : absolutePath;
    }
}
