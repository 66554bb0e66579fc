/*
 * Picks the deployed types that can join a given deployable type to a given container type.
 * findDeployedTypesForDeployableAndContainerTypes gathers the non-virtual candidates from the
 * DescriptorRegistry. filterMostSpecific then drops any candidate that is a more general form of
 * another, judged by its own type, its deployable type and its container type. The two public
 * find-most-specific methods chain these steps: one returns the whole filtered list, and the other
 * requires at most one survivor.
 */
package com.torrotro.deployit.service.deployment;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployedContainer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TypeCalculator {
    public Type findMostSpecificDeployedTypeForDeployableAndContainerTypes(Type deployableType, Type containerType) {
        List<Type> deployedTypesForDeployableAndContainer = findDeployedTypesForDeployableAndContainerTypes(deployableType, containerType);
        List<Type> copy = filterMostSpecific(deployedTypesForDeployableAndContainer);
        // No candidate gives null. Two or more survivors mean an ambiguous match, which is
        // rejected with the pre-filter list in the message.
        if (copy.isEmpty()) {
            return null;
        }
        if (copy.size() == 1) {
            return copy.get(0);
        }
        // we cannot accept multiple matches
        throw new Checks.IncorrectArgumentException(String.format("Found %s for %s and %s, expected exactly 1. Before filtering we had: %s", 
                    copy, deployableType, containerType, deployedTypesForDeployableAndContainer));
    }

    /*package*/ List<Type> filterMostSpecific(List<Type> deployedTypesForDeployableAndContainer) {
        // Removal works on a copy while the outer loop walks the original list, so a type already
        // filtered out still acts as a reference and can remove others.
        List<Type> copy = Lists.newArrayList(deployedTypesForDeployableAndContainer);
        for (Type currentType : deployedTypesForDeployableAndContainer) {
            Descriptor currentDescriptor = DescriptorRegistry.getDescriptor(currentType);
            Type currentDeployableType = currentDescriptor.getDeployableType();
            Type currentContainerType = currentDescriptor.getContainerType();
            for (Iterator<Type> copyIt = copy.iterator(); copyIt.hasNext();) {
                Type comparedType = copyIt.next();
                Descriptor comparedDescriptor = DescriptorRegistry.getDescriptor(comparedType);
                Type comparedDeployableType = comparedDescriptor.getDeployableType();
                Type comparedContainerType = comparedDescriptor.getContainerType();
                boolean deployableEquals = comparedDeployableType.equals(currentDeployableType);
                boolean containerEquals = comparedContainerType.equals(currentContainerType);
                boolean containerSupertype = comparedContainerType.isSuperTypeOf(currentContainerType);
                boolean deployableSupertype = comparedDeployableType.isSuperTypeOf(currentDeployableType);
                boolean isSupertype = comparedType.isSuperTypeOf(currentType);
                String currentTypeString = String.format("%s<%s, %s>", currentType, currentDeployableType, currentContainerType);
                String comparedTypeString = String.format("%s<%s, %s>", comparedType, comparedDeployableType, comparedContainerType);
                // Example: take A<D, C> and B<D, SubC>, where SubC extends C. With B as current
                // and A as compared, A's container is a supertype and the deployables are equal,
                // so A is dropped and [B] remains.
                if (containerSupertype && deployableEquals) {
                    logger.debug("Filtering out [{}] because is has a container supertype wrt. [{}]", comparedTypeString, currentTypeString);
                    copyIt.remove();
                } else if (deployableSupertype && containerEquals) {
                    logger.debug("Filtering out [{}] because is has a deployable supertype wrt. [{}]", comparedTypeString, currentTypeString);
                    copyIt.remove();
                } else if (deployableSupertype && containerSupertype) {
                    logger.debug("Filtering out [{}] because is has a container and deployable supertype wrt. [{}]", comparedTypeString, currentTypeString);
                    copyIt.remove();
                } else if (isSupertype){
                    logger.debug("Filtering out [{}] because is a supertype of [{}]", comparedTypeString, currentTypeString);
                    copyIt.remove();
                }
            }
        }
        logger.debug("Result of filtering most specific: {}", copy);
        return copy;
    }

    public List<Type> findAllMostSpecificDeployedTypesForDeployableAndContainerTypes(Type deployableType, Type containerType) {
        return filterMostSpecific(findDeployedTypesForDeployableAndContainerTypes(deployableType, containerType));
    }

    public List<Type> findDeployedTypesForDeployableAndContainerTypes(final Type deployableType, final Type containerType) {
        // Candidates are all registry subtypes of the EmbeddedDeployedContainer type.
        Collection<Type> deployedTypes = DescriptorRegistry.getSubtypes(Type.valueOf(EmbeddedDeployedContainer.class));
        final Descriptor deployableDesc = DescriptorRegistry.getDescriptor(deployableType);
        final Descriptor containerDesc = DescriptorRegistry.getDescriptor(containerType);

        // Collections2.filter returns a live view, so copy its output.

        ArrayList<Type> result = Lists.newArrayList(Collections2.filter(deployedTypes, new Predicate<Type>() {
            public boolean apply(Type input) {
                Descriptor deployedDesc = DescriptorRegistry.getDescriptor(input);
                // Virtual descriptors are skipped. A candidate is kept when the given deployable
                // is assignable to its deployable type and the given container is assignable to
                // its container type, so a candidate declared for a container supertype still
                // matches a subtype container.
                return !deployedDesc.isVirtual()
                        && deployableDesc.isAssignableTo(deployedDesc.getDeployableType())
                        && containerDesc.isAssignableTo(deployedDesc.getContainerType());
            }
        }));
        logger.debug("Found types {} for <{}, {}>", new Object[]{result, deployableType, containerType});
        return result;
    }


    private static final Logger logger = LoggerFactory.getLogger(TypeCalculator.class);
    }
