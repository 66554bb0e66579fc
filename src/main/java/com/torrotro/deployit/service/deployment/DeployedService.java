/*
 * Builds candidate deployeds, which pair deployables with containers, for full, selected, upgraded
 * and incremental deployments, and builds deployed applications. Each public method first keeps
 * only the environment dictionaries that apply to the version's application. It narrows them
 * further per container where needed and hands the consolidated result to the injected generator.
 * An explicitly requested deployed type is checked through the type calculator. Lists of deployeds
 * come back in a multimap with a boolean key: true holds the deployeds produced as current, and
 * false holds the ones set aside. The nested FilterSet, Key and Value merge generated deployeds
 * with existing ones by deployable and container id.
 */
package com.torrotro.deployit.service.deployment;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.Environment;
import com.torrotro.deployit.plugin.api.udm.Version;
import com.torrotro.deployit.service.replacement.ConsolidatedDictionary;
import com.torrotro.deployit.service.replacement.Dictionaries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Creates {@link Deployed}s between a list of {@link Deployable}s and list of {@link Container}s.
 */
@Component
public class DeployedService  {

    private DeployedGenerator deployedGenerator;
    private TypeCalculator typeCalculator;

    @Autowired
    public DeployedService(DeployedGenerator deployedGenerator, TypeCalculator typeCalculator) {
        this.deployedGenerator = deployedGenerator;
        this.typeCalculator = typeCalculator;
    }

    /**
     * Pairs every deployable of the version with every environment member through automatic
     * generation, and drops pairs for which the generator returns null. An empty result is an
     * error rather than a return value. On success the false key stays empty.
     */
    public ListMultimap<Boolean,ConfigurationItem> generateAllDeployeds(Version pkg, Environment env) {
        Set<Container> containers = env.getMembers();
        Dictionaries dictionaries = Dictionaries.of(env.getDictionaries()).filterBy(pkg.getApplication());
        

        List<Deployed> validDeployeds = generateDeployedsOfType(pkg.getDeployables(), containers, null, dictionaries);
        if (validDeployeds.isEmpty()) {
            throw new Checks.IncorrectArgumentException("Could not generate any deployeds for " + pkg.getId() + " and " + env.getId());
        }

        return createValidDeployedMap(validDeployeds, Lists.<Deployed>newArrayList());
    }

    /**
     * Consolidates the application-filtered dictionaries once, without narrowing them per
     * container, and lets the generator build the deployed application from that.
     */
    public DeployedApplication generateDeployedApplication(Version pkg, Environment env) {
            Dictionaries dictionaries = Dictionaries.of(env.getDictionaries()).filterBy(pkg.getApplication());
            return deployedGenerator.createDeployedApplication(pkg, env, dictionaries.consolidate());
        }

        /**
         * Works like generateAllDeployeds but only for the given CIs. It has no empty-result
         * error, so an empty true list can come back.
         */
        public ListMultimap<Boolean, ConfigurationItem> generateSelectedDeployeds(List<ConfigurationItem> deployableCis, Version version, Environment env) {
            Set<Container> containers = env.getMembers();
            // Lists.transform returns a lazy view, so the Deployable check and cast run when
            // generateDeployedsOfType iterates over it, not here. A CI that is not a Deployable
            // fails in Checks.checkArgument at that point.
            List<Deployable> deployables = Lists.transform(deployableCis, new Function<ConfigurationItem, Deployable>() {
                @Override
                public Deployable apply(ConfigurationItem from) {
                    Checks.checkArgument(from instanceof Deployable, "The entity %s is not a deployable", from.getId());
                    return (Deployable) from;
                }
            });

            Dictionaries dictionaries = Dictionaries.of(env.getDictionaries()).filterBy(version.getApplication());

            return createValidDeployedMap(generateDeployedsOfType(deployables, containers, null, dictionaries), Lists.<Deployed>newArrayList());
    }

    /**
     * Requests one deployed of an explicit type for a single deployable and container. If the type
     * calculator does not list deployedType for that pair, nothing is generated and the true key
     * stays empty. The manual flag passed here only matters when no type is given.
     */
    public ListMultimap<Boolean, ConfigurationItem> createSelectedDeployed(Deployable deployable, Container container, Type deployedType, Version version, Environment env) {
        logger.debug("Creating deployed for [{}] and [{}]", deployable, container);
        Dictionaries dictionaries = Dictionaries.of(env.getDictionaries()).filterBy(version.getApplication());
        return createValidDeployedMap(generateDeployedsOfType(Lists.newArrayList(deployable), Lists.newArrayList(container), deployedType, dictionaries, true), Lists.<Deployed>newArrayList());
    }

    /**
     * Matches each current deployed to a new deployable with the same type and name. Suppose the
     * package has one such deployable: the regenerated deployed goes under true. With none, the
     * old deployed is regenerated from its own deployable and goes under false. With two or more,
     * an IllegalArgumentException is thrown. New deployables that match no current deployed
     * produce no deployed here.
     */
    public ListMultimap<Boolean, ConfigurationItem> generateUpgradedDeployeds(Version newPackage, final DeployedApplication deployment) {
        Environment environment = deployment.getEnvironment();

        List<Deployed> upgradeDeployeds = Lists.newArrayList();
        List<Deployed> oldDeployeds = Lists.newArrayList();
        Dictionaries dictionaries = Dictionaries.of(environment.getDictionaries()).filterBy(newPackage.getApplication());
        for (final Deployed<?, ?> deployed : deployment.getDeployeds()) {
            Collection<Deployable> filtered = Collections2.filter(newPackage.getDeployables(), new Predicate<Deployable>() {
                @Override
                public boolean apply(Deployable newDeployable) {
                    return isSimilar(newDeployable, deployed.getDeployable());
                }
            });

            // Narrows the dictionaries to the container of the existing deployed, so each
            // regenerated deployed gets the values for the container it already runs on.
            ConsolidatedDictionary dictionary = dictionaries.filterBy(deployed.getContainer()).consolidate();
            if (filtered.size() == 0) {
                oldDeployeds.add(deployedGenerator.generateUpgradedDeployed(deployed.getDeployable(), deployed, dictionary));
            } else if (filtered.size() == 1) {
                upgradeDeployeds.add(deployedGenerator.generateUpgradedDeployed(filtered.iterator().next(), deployed, dictionary));
            } else {
                throw new IllegalArgumentException(String.format("More than 1 applicable deployable found in new package for %s, will not fly.", deployed));
            }
        }
        return createValidDeployedMap(upgradeDeployeds, oldDeployeds);
    }

    /**
     * Creates the upgrade deployed application from the previous deployment and the new version.
     * 
     * @param deployedApplication The previous deployment.
     * @param newVersion The new version to deploy.
     * @return The deployed application containing the new version and the previous deployment.
     */
    public DeployedApplication generateUpdateDeployedApplication(DeployedApplication deployedApplication, Version newVersion) {
        logger.debug("Creating upgrade deployed application from: [{}] with new version [{}]",deployedApplication, newVersion );
        final Dictionaries dictionaries = Dictionaries.of(deployedApplication.getEnvironment().getDictionaries()).filterBy(newVersion.getApplication());
        return deployedGenerator.createUpgradeDeployedApplication(newVersion, deployedApplication, dictionaries.consolidate());
    }

    /**
     * Merges existing deployeds with freshly generated ones so that each deployable/container
     * combination appears once. Existing deployeds without a deployable go under false unchanged.
     * An existing deployed with a deployable stays under true only if generation produces its
     * combination again, and then the existing instance is kept. Otherwise it appears in neither
     * list. Example: existing A@c1 and A@c2, generated A@c1 and B@c1, give true = existing A@c1
     * and generated B@c1.
     */
    public ListMultimap<Boolean, ConfigurationItem> createDeployedsForNonExistingCombinations(Version version, Environment environment, HashSet<Deployed> deployeds) {
        Set<Deployable> deployables = version.getDeployables();
        Set<Container> members = environment.getMembers();
        // Collections2.filter returns a live view, and this one is read when FilterSet is built.
        // Deployeds with a null deployable must stay out of FilterSet because its key reads the
        // deployable's id.
        final Collection<Deployed> validExistingDeployeds = Collections2.filter(deployeds, new Predicate<Deployed>() {
            @Override
            public boolean apply(Deployed input) {
                return input.getDeployable() != null;
            }
        });
        logger.debug("Valid existing deployeds: {}",validExistingDeployeds);
        
        ArrayList<Deployed> invalidExistingDeployeds = Lists.newArrayList(Collections2.filter(deployeds, new Predicate<Deployed>() {
            @Override
            public boolean apply(Deployed input) {
                return input.getDeployable() == null;
            }
        }));
        logger.debug("Invalid existing deployeds: {}",invalidExistingDeployeds);

        FilterSet filterSet = new FilterSet(validExistingDeployeds);
        Dictionaries dictionaries = Dictionaries.of(environment.getDictionaries()).filterBy(version.getApplication());
        List<Deployed> generatedDeployeds = generateDeployedsOfType(deployables, members, null, dictionaries);

        logger.debug("Going to filter previously present deployeds");
       for (Deployed generatedDeployed : generatedDeployeds) {
            filterSet.add(generatedDeployed);
        }

        return createValidDeployedMap(filterSet.getAllValidAsList(), invalidExistingDeployeds);
    }

    /**
     * ArrayListMultimap keeps insertion order and duplicates for each key. When both lists are
     * empty the map is empty, and get on either key returns an empty list.
     */
    private  ListMultimap<Boolean, ConfigurationItem> createValidDeployedMap(List<Deployed> validDeployeds, List<Deployed> invalidDeployeds) {
        ListMultimap<Boolean, ConfigurationItem> deployedsMap = ArrayListMultimap.create();
        deployedsMap.putAll(true, validDeployeds);
        deployedsMap.putAll(false, invalidDeployeds);
        return deployedsMap;
    }

    /**
     * Compares only type and name, so ids and other properties of the two deployables do not
     * affect the match.
     */
    private boolean isSimilar(Deployable newDeployable, Deployable deployable) {
        return newDeployable.getType().equals(deployable.getType()) && newDeployable.getName().equals(deployable.getName());
    }

    private List<Deployed> generateDeployedsOfType(Collection<Deployable> deployables, Collection<Container> containers, Type deployedType, Dictionaries dictionaries) {
        return generateDeployedsOfType(deployables, containers, deployedType, dictionaries, false);
    }

    /**
     * Walks every deployable/container pair and rebuilds the container's dictionary for each pair.
     * When deployedType is given, a deployed is produced only if the type calculator allows that
     * type for the pair's deployable and container types. Otherwise the generator picks the most
     * specific type through the manual or automatic path and may return null, which is skipped.
     */
    private List<Deployed> generateDeployedsOfType(Collection<Deployable> deployables,
                                                   Collection<Container> containers,
                                                   Type deployedType,
                                                   Dictionaries dictionaries, boolean manualAction) {
        List<Deployed> deployeds = Lists.newArrayList();
        for (Deployable deployable : deployables) {
            for (Container container : containers) {
                ConsolidatedDictionary dictionary = dictionaries.filterBy(container).consolidate();

                if (deployedType != null) {
                    if (typeCalculator.findDeployedTypesForDeployableAndContainerTypes(deployable.getType(),
                            container.getType()).contains(deployedType)) {
                        deployeds.add(deployedGenerator.generateDeployed(deployable, container, deployedType, dictionary));
                    }
                } else {
                    Deployed deployed;
                    if (manualAction) {
                        logger.debug("Creating manual deployed for [{}] and [{}]", deployable, container);
                        deployed = deployedGenerator.createMostSpecificDeployed(deployable, container, dictionary);
                    } else {
                        logger.debug("Creating automatic deployed for [{}] and [{}]", deployable, container);
                        deployed = deployedGenerator.autoGenerateMostSpecificDeployed(deployable, container, dictionary);
                    }
                    if (deployed != null) {
                        deployeds.add(deployed);
                    }
                }
            }
        }
        return deployeds;
    }

    /**
     * Holds deployeds keyed by deployable and container id, each with a flag that decides whether
     * getAllValidAsList returns it. Seed deployeds start unflagged, and add flags the entry for
     * its key.
     */
    private static class FilterSet {

        private Function<Deployed, Key> KEY_FUNC = new Function<Deployed, Key>() {
            @Override public Key apply(Deployed input) {
                return new Key(input.getDeployable().getId(), input.getContainer().getId());
            }
        };

        private Map<Key, Value> map = Maps.newHashMap();

        public FilterSet(Collection<Deployed> initialDeployeds) {
            for (Deployed initialDeployed : initialDeployeds) {
                map.put(KEY_FUNC.apply(initialDeployed), new Value(initialDeployed));
            }
        }

        /**
         * put returns the entry it replaced. When the key was already taken, that entry is put
         * back flagged valid, so the first deployed for a key wins. A seed entry becomes valid
         * this way, and a second generated deployed with the same key is dropped.
         */
        public void add(Deployed deployed) {
            Key k = KEY_FUNC.apply(deployed);
            Value v = new Value(deployed).valid();
            Value previous = map.put(k, v);
            if (previous != null) {
                logger.debug("Filtering out [{}] because it is already present.", deployed);
                map.put(k, previous.valid());
            }
        }

        /**
         * The order follows HashMap iteration, so it is not defined. The result is an immutable
         * list.
         */
        public List<Deployed> getAllValidAsList() {
            return FluentIterable
                    .from(map.values())
                    .filter(new Predicate<Value>() {
                        @Override public boolean apply(Value input) {
                            return input.isValid();
                        }
                    })
                    .transform(new Function<Value, Deployed>() {
                        @Override public Deployed apply(Value input) {
                            return input.deployed;
                        }
                    })
                    .toImmutableList();
        }

    }

    /**
     * The flag starts false. valid() sets it and returns the same instance, so it can be chained
     * onto construction.
     */
    private static class Value {
        private Deployed deployed;
        private boolean valid;

        private Value(Deployed deployed) {
            this.deployed = deployed;
        }

        Value valid() {
            valid = true;
            return this;
        }

        private boolean isValid() {
            return valid;
        }
    }

    /**
     * Identifies a deployable/container combination. Both ids must be non-null, because equals and
     * hashCode call methods on them.
     */
    private static class Key {
        private String deployableId;
        private String containerId;


        private Key(String deployableId, String containerId) {
            this.deployableId = deployableId;
            this.containerId = containerId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            
            Key key = (Key) o;
            
            return containerId.equals(key.containerId) && deployableId.equals(key.deployableId);
            
        }

        @Override
        public int hashCode() {
            int result = deployableId.hashCode();
            result = 31 * result + containerId.hashCode();
            return result;
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(DeployedService.class);
}
