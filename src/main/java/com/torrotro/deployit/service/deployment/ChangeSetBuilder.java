/*
 * Turns a deployment delta specification into a repository change set. The deployed application is
 * created, updated or deleted according to the specification's operation, then each delta's
 * deployed is created, updated or deleted in turn. Embedded deployeds held in containment
 * properties are walked recursively and given matching entries. Created, modified and unchanged
 * deployeds are also added to the deployed application. For modify and no-op, previous and current
 * embeddeds are paired by name to decide which are updated, created or deleted.
 */
package com.torrotro.deployit.service.deployment;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployed;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployedContainer;
import com.torrotro.deployit.repository.ChangeSet;

import java.util.Collection;
import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeSetBuilder {

    private static final Logger logger = LoggerFactory.getLogger(ChangeSetBuilder.class);

    public static ChangeSet determineChanges(DeltaSpecification specification) {
        ChangeSet changeSet = new ChangeSet();
        addDeployedApplication(changeSet, specification);
        // CREATE creates, NOOP and MODIFY both update, and DESTROY deletes the previous deployed;
        // only non-destroy deltas register their deployed with the application.
        for (Delta delta : specification.getDeltas()) {
            switch (delta.getOperation()) {
                case CREATE:
                    changeSet.create(delta.getDeployed());

                    // A null previous is fine here, because with CREATE addEmbeddeds scans only
                    // the current container.
                    addEmbeddeds(changeSet, null, delta.getDeployed(), Operation.CREATE);
                    specification.getDeployedApplication().addDeployed(delta.getDeployed());

                    logger.debug("The CI {} will be {} in the repository", delta.getDeployed().getId(), delta.getOperation());
                    break;
                case NOOP:
                case MODIFY:
                    changeSet.update(delta.getDeployed());

                    // NOOP falls through to MODIFY, so unchanged deployeds are still updated and
                    // their embeddeds are still compared by name.
                    addEmbeddeds(changeSet, delta.getPrevious(), delta.getDeployed(), delta.getOperation());
                    specification.getDeployedApplication().addDeployed(delta.getDeployed());
                    logger.debug("The CI {} will be {} in the repository", delta.getDeployed().getId(), delta.getOperation());
                    break;
                case DESTROY:
                    changeSet.delete(delta.getPrevious());

                    // DESTROY scans the previous deployed, since there is no current one.
                    addEmbeddeds(changeSet, delta.getPrevious(), null, Operation.DESTROY);
                    logger.debug("The CI {} will be {} in the repository", delta.getPrevious().getId(), delta.getOperation());
                    break;
            }
        }

        logger.debug("DeployedApplication {} will contain the following deployeds {}", specification.getDeployedApplication(), specification.getDeployedApplication().getDeployeds());
        return changeSet;
    }

    /**
     * Recurses through the containment properties that hold embedded deployeds: CREATE and DESTROY
     * walk one side only, while MODIFY and NOOP compare the previous and current collections of
     * each property.
     */
    private static void addEmbeddeds(ChangeSet changeSet, EmbeddedDeployedContainer<?, ?> previous, EmbeddedDeployedContainer<?, ?> current, Operation operation) {
        // Picks current unless destroying; the chosen side's type descriptor also supplies the
        // property list used when both sides are compared.
        EmbeddedDeployedContainer edc = operation != Operation.DESTROY ? current : previous;
        logger.trace("Going to scan whether {}[{}] has embeddeds", edc.getType(), edc.getId());

        for (PropertyDescriptor propertyDescriptor : edc.getType().getDescriptor().getPropertyDescriptors()) {
            logger.trace("Analyzing property [{}]", propertyDescriptor.getFqn());

            if (!isEmbeddedProperty(propertyDescriptor)) {
                logger.trace("[{}] is not an embedded property", propertyDescriptor.getFqn());
                continue;
            }

            logger.debug("Determining changeset for embeddeds in property [{}] of [{}]", propertyDescriptor.getFqn(), edc.getId());
            if (operation == Operation.CREATE || operation == Operation.DESTROY) {
                @SuppressWarnings("unchecked") Collection<EmbeddedDeployed> embeddeds = (Collection<EmbeddedDeployed>) propertyDescriptor.get(edc);
                // A null or empty collection adds nothing for that property.
                if (embeddeds == null || embeddeds.isEmpty()) {
                    continue;
                }
                for (final EmbeddedDeployed embedded : embeddeds) {
                    if (operation == Operation.CREATE) {
                        changeSet.create(embedded);
                        logger.debug("The CI {} will be {} in the repository", embedded.getId(), operation);
                        // The same operation is carried down, so embeddeds nested in a new
                        // embedded are also created, and those nested in a destroyed one are also
                        // deleted.
                        addEmbeddeds(changeSet, null, embedded, operation);
                    } else /* DESTROY */ {
                        changeSet.delete(embedded);
                        logger.debug("The CI {} will be {} in the repository", embedded.getId(), operation);
                        addEmbeddeds(changeSet, embedded, null, operation);
                    }
                }
            } else /* MODIFY, NOOP */ {
                @SuppressWarnings("unchecked") Collection<EmbeddedDeployed> currentEmbeddeds = (Collection<EmbeddedDeployed>) propertyDescriptor.get(current);
                // Missing collections become empty sets, so a whole collection that was added or
                // removed resolves to plain creates or deletes.
                currentEmbeddeds = currentEmbeddeds != null ? currentEmbeddeds : Sets.<EmbeddedDeployed>newHashSet();
                @SuppressWarnings("unchecked") Collection<EmbeddedDeployed> previousEmbeddeds = (Collection<EmbeddedDeployed>) propertyDescriptor.get(previous);
                previousEmbeddeds = previousEmbeddeds != null ? previousEmbeddeds : Sets.<EmbeddedDeployed>newHashSet();
                // Previous embeddeds come first, so a name with two entries is (previous, current)
                ImmutableListMultimap<String, EmbeddedDeployed> nameToCiMap = Multimaps.index(Iterables.concat(previousEmbeddeds, currentEmbeddeds), CI_2_NAME_FUNCTION);

                // Example: previous {a, b} and current {b', c} by name give a → [a] deleted, b →
                // [b, b'] updated with b' and recursed with b as previous, and c → [c] created.
                for (String ciName : nameToCiMap.keySet()) {
                    ImmutableList<EmbeddedDeployed> embeddedDeployeds = nameToCiMap.get(ciName);
                    // Two entries mean the name exists on both sides; index 1 is the current one
                    // because the current embeddeds were concatenated after the previous ones.
                    if (embeddedDeployeds.size() == 2) {
                        EmbeddedDeployed embedded = embeddedDeployeds.get(1);
                        changeSet.update(embedded);
                        logger.debug("The CI {} will be {} in the repository", embedded.getId(), operation);
                        addEmbeddeds(changeSet, embeddedDeployeds.get(0), embedded, operation);
                    } else if (embeddedDeployeds.size() == 1) {
                        EmbeddedDeployed embedded = embeddedDeployeds.get(0);
                        // A single entry found in the current collection is new, otherwise it was
                        // removed; its subtree is recursed as CREATE or DESTROY rather than with
                        // the outer operation.
                        if (currentEmbeddeds.contains(embedded)) {
                            changeSet.create(embedded);
                            logger.debug("The CI {} will be {} in the repository", embedded.getId(), Operation.CREATE);
                            addEmbeddeds(changeSet, null, embedded, Operation.CREATE);
                        } else {
                            changeSet.delete(embedded);
                            logger.debug("The CI {} will be {} in the repository", embedded.getId(), Operation.DESTROY);
                            addEmbeddeds(changeSet, embedded, null, Operation.DESTROY);
                        }
                    } else {
                        // More than two entries can occur only when a name repeats within one
                        // side.
                        throw new IllegalStateException("Shouldn't have seen more than 2 ConfigurationItems with the same name (" + ciName + "): " + nameToCiMap);
                    }
                }

                switch (operation) {
                    case NOOP:
                        break;
					default:
						break;
                }
            }


        }
    }

    /**
     * True only for containment properties of kind set or list of CIs whose referenced type is a
     * subtype of EmbeddedDeployed; all other properties are skipped.
     */
    private static boolean isEmbeddedProperty(PropertyDescriptor propertyDescriptor) {
        return propertyDescriptor.isAsContainment() && EnumSet.of(PropertyKind.SET_OF_CI, PropertyKind.LIST_OF_CI).contains(propertyDescriptor.getKind()) && propertyDescriptor.getReferencedType().isSubTypeOf(Type.valueOf(EmbeddedDeployed.class));
    }

    private static void addDeployedApplication(ChangeSet changeSet, DeltaSpecification specification) {
        DeployedApplication deployedApplication = specification.getDeployedApplication();
        // Any other operation, such as NOOP, adds no entry for the application itself.
        switch (specification.getOperation()) {
            case CREATE:
                changeSet.create(deployedApplication);
                break;
            case MODIFY:
                changeSet.update(deployedApplication);
                break;
            case DESTROY:
                changeSet.delete(deployedApplication);
                break;
        }
    }

    /**
     * Indexing key that pairs previous and current embeddeds in addEmbeddeds, which expects each
     * name at most once per side.
     */
    public static final Function<EmbeddedDeployed, String> CI_2_NAME_FUNCTION = new Function<EmbeddedDeployed, String>() {
        @Override
        public String apply(EmbeddedDeployed input) {
            return input.getName();
        }
    };
}
