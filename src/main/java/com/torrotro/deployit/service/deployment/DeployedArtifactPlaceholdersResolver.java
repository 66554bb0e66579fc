/*
 * Fills a deployed's placeholders property with a value for each placeholder name scanned from its
 * deployable. Each value comes from the dictionary first, then from the existing deployed's
 * placeholders, and otherwise is an empty string. A deployed without the placeholders property is
 * left unchanged.
 */
package com.torrotro.deployit.service.deployment;

import com.google.common.collect.Maps;
import com.torrotro.deployit.core.MapStringStringView;
import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.service.replacement.ConsolidatedDictionary;

import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class DeployedArtifactPlaceholdersResolver {

    public static final String PLACEHOLDERS_FIELD = "placeholders";


    public void resolvePlaceholders(Deployed<?, ?> deployed, Deployed<?, ?> existingDeployed, ConsolidatedDictionary dictionary) {

        if (!deployed.hasProperty(PLACEHOLDERS_FIELD))
            return;

        // The names come from the deployable, so the result holds exactly those names; names found
        // only on the existing deployed are dropped.
        Set<String> placeholders = deployed.getDeployable().getProperty(PLACEHOLDERS_FIELD);
        // Starts empty, so a missing existing deployed, or one without placeholders, just means
        // there are no fallback values.
        Map<String,String> existingDeployedPlaceholders = Maps.newHashMap();

        if((existingDeployed != null) && (existingDeployed.hasProperty(PLACEHOLDERS_FIELD))) {
            existingDeployedPlaceholders = existingDeployed.getProperty(PLACEHOLDERS_FIELD);
        }

        deployed.setProperty(PLACEHOLDERS_FIELD, resolvePlaceholders(existingDeployedPlaceholders
                                                , placeholders, dictionary));

    }

    private Map<String, String> resolvePlaceholders(Map<String, String> existingPlaceholders,
                                                    Set<String> deployablePlaceholders,
                                                    ConsolidatedDictionary dictionary) {
        MapStringStringView newDeployedPlaceholders = new MapStringStringView();

        MapStringStringView existingDeployedPlaceholders = MapStringStringView
                .of(existingPlaceholders);

        for(String deployablePlaceholder : deployablePlaceholders) {
            StringValue placeholderValue = dictionary.resolveScannedPlaceholder(deployablePlaceholder);

            // Example: if the dictionary has no value for "port" and the existing deployed has
            // port=8080, then "8080" is kept; with neither, the value is "".
            if(placeholderValue == null) {
                if(existingDeployedPlaceholders.containsKey(deployablePlaceholder)) {
                    // Reuses the wrapped value stored on the existing deployed instead of building
                    // a new one.
                    placeholderValue = existingDeployedPlaceholders.getWrappedValue(deployablePlaceholder);
                } else {
                    placeholderValue = new StringValue("");
                }
            }

            newDeployedPlaceholders.put(deployablePlaceholder,placeholderValue);
        }

        return newDeployedPlaceholders;
    }

}
