package com.torrotro.xldeploy.auth;

import java.util.Optional;

/**
 * Source for the {@code resource_metadata} URL advertised on the
 * {@code WWW-Authenticate: Bearer} challenge. Returns
 * {@link Optional#empty()} when no URL should be advertised.
 */
public interface McpResourceMetadataUrlProvider {
    /**
     * Present values are advertised as given; empty suppresses the advertisement entirely.
     */
    Optional<String> metadataUrl();
}
