/*
 * Serves the orchestrator listing for the metadata service: every name from
 * OrchestratorRegistry.all() is copied into a new list and returned in natural string order.
 */
package com.torrotro.deployit.core.rest.api.metadata;

import com.google.common.collect.Lists;
import com.torrotro.deployit.core.rest.api.MetadataServiceImpl;
import com.torrotro.deployit.deployment.orchestrator.OrchestratorRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class MetadataResource extends MetadataServiceImpl {

    @Override
    public List<String> listOrchestrators() {
        ArrayList<String> orchestrators = Lists.newArrayList(OrchestratorRegistry.all());
        // Sorting the fresh copy leaves the registry's collection as it is; for example [b, a]
        // comes back as [a, b].
        Collections.sort(orchestrators);
        return orchestrators;
    }
}
