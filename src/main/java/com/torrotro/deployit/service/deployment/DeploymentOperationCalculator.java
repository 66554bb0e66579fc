/*
 * Turns an old and a new set of deployeds into create, destroy, modify and no-op steps on a
 * DeltaSpecificationBuilder. calculate handles the all-new and all-removed cases directly.
 * Otherwise it pairs old and new deployeds by id and type. Each pair is then compared property by
 * property, including the properties of its deployables, to choose between modify and no-op.
 */
package com.torrotro.deployit.service.deployment;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.torrotro.deployit.deployment.planner.DeltaSpecificationBuilder;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Deployed;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeploymentOperationCalculator {
    private static final Logger logger = LoggerFactory.getLogger(DeploymentOperationCalculator.class);

    public static DeltaSpecificationBuilder calculate(DeltaSpecificationBuilder builder, Set<Deployed> oldDeployeds, Set<Deployed> newDeployeds) {
        Preconditions.checkNotNull(oldDeployeds, "Cannot calculate on null old Deployeds");
        Preconditions.checkNotNull(newDeployeds, "Cannot calculate on null new Deployeds");
        
        // When both sets are empty, this branch runs with nothing to create, and the builder comes
        // back unchanged. The same builder instance is always returned.
        if(oldDeployeds.isEmpty()) {
            for (Deployed newDeployed : newDeployeds) {
                builder.create(newDeployed);
            }
        } else if(newDeployeds.isEmpty()) {
            for (Deployed oldDeployed : oldDeployeds) {
                builder.destroy(oldDeployed);
            }
        } else {
            calculateUpgrade(builder, oldDeployeds, newDeployeds);
        }
        
        return builder;
    }

    static void calculateUpgrade(DeltaSpecificationBuilder builder, Set<Deployed> oldDeployeds, Set<Deployed> newDeployeds) {
        // Works on copies because matched new deployeds are removed as they are paired, which
        // leaves the caller's sets unchanged. Whatever remains in news afterwards has no old
        // counterpart and is created.
        Set<Deployed> olds = Sets.newHashSet(oldDeployeds);
        Set<Deployed> news = Sets.newHashSet(newDeployeds);
        
        for (Deployed old: olds) 
        {
            Deployed aNew = findSimilar(old, news);
            if (aNew != null) {
                news.remove(aNew);
                if(isDifferent(old, aNew)) {
                    builder.modify(old, aNew);
                } else {
                    builder.noOp(aNew);
                }
            } else {
                builder.destroy(old);
            }
        }
        
        for (Deployed aNew : news) {
            builder.create(aNew);
        }
        
    }

    /**
     * Scans linearly and returns the first match in hash-set iteration order, or null when there
     * is none.
     */
    static Deployed findSimilar(Deployed old, Set<Deployed> news) {
        for (Deployed aNew : news) {
            if(isSimilar(old, aNew)) {
                return aNew;
            }
        }
        return null;
    }

    /**
     * Skips the properties named deployable and container. The deployable is compared afterwards
     * on its own properties, and the container is not compared.
     */
    static boolean isDifferent(Deployed<?, ?> old, Deployed<?, ?> aNew) {
        logger.debug("Comparing {} to {}", old, aNew);
        
        if(!old.getType().equals(aNew.getType())) {
            logger.debug("Difference detected: Types do not match: {} <-> {}", old.getType(), aNew.getType());
            return true;
        }
        
        Descriptor d = DescriptorRegistry.getDescriptor(old.getType());
        
        for (PropertyDescriptor pd : d.getPropertyDescriptors()) {
            
            if(pd.getName().equals("deployable") || pd.getName().equals("container")) {
               continue;
            }
            
            if(!pd.areEqual(old, aNew))
            {
                logger.debug("Difference detected: Property {} does not match", pd.getFqn());
                logger.trace("- old Property value {}", pd.get(old));
                logger.trace("- new Property value {}", pd.get(aNew));
                return true;
            }
        }
        
        return isDifferent(old.getDeployable(), aNew.getDeployable());
    }

    /**
     * Ignores the tags property, so a change to tags alone does not make a deployable different.
     */
    static boolean isDifferent(Deployable oldDeployable, Deployable newDeployable) {
        if (!oldDeployable.getType().equals(newDeployable.getType())) {
            return true;
        }
        
        Descriptor d = DescriptorRegistry.getDescriptor(oldDeployable.getType());
        
        for (PropertyDescriptor pd : d.getPropertyDescriptors()) {
            
            if (pd.getName().equals("tags")) {
                continue; 
            }
            
            if (!pd.areEqual(oldDeployable, newDeployable)) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Requires equal types as well as equal ids, so a deployed that keeps its id but changes type
     * is destroyed and created again rather than modified.
     */
    static boolean isSimilar(Deployed old, Deployed aNew) {
        return aNew.getId().equals(old.getId()) && old.getType().equals(aNew.getType());
    }

}
