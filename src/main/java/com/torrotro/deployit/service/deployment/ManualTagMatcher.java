package com.torrotro.deployit.service.deployment;

import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployable;

/**
 * A tag matcher that considers every deployable to match every container.
 */
public class ManualTagMatcher extends TagMatcher {

    /**
     * Always returns true.
     */
    @Override
    public boolean areMatching(Deployable deployable, Container container) {
        // Containers and deployables are never inspected, so every pair matches.
        return true;
    }
}
