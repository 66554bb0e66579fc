/*
 * Fills the properties of new or upgraded deployeds, embedded deployeds and deployed applications.
 * Values come from the source item (the deployable, or the version for an application), from the
 * previously deployed item, and from the dictionary. For each property of the deployed's type,
 * skipping structural fields, it either builds embedded deployeds or calls setProperty.
 * setProperty chooses a value by comparing the existing deployed value with the old and new source
 * values, resolves dictionary placeholders, and turns string ids into CIs read from the
 * repository. Embedded deployeds are filled by recursing into setProperties with no existing item.
 * Resolution failures fall back to the existing value, and failed conversions are logged and leave
 * the property unset.
 */
package com.torrotro.deployit.service.deployment;

import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.EncryptedStringValue;
import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployable;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployed;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployedContainer;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.server.api.util.IdGenerator;
import com.torrotro.deployit.service.replacement.ConsolidatedDictionary;
import com.torrotro.deployit.service.replacement.DictionaryValueException;
import com.torrotro.deployit.service.replacement.MustachePlaceholderScanner;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DeployedPropertySetter {

    /**
     * Used only to read CIs by id when a string value must become a CI or a collection of CIs.
     */
    private RepositoryService repository;
    private final TypeCalculator calculator;

    /**
     * Deployed properties that are never copied from the deployable.
     */
    private static final Set<String> UDM_FIELDS = Sets.newHashSet("placeholders", "deployable", "container");
    /**
     * Application properties skipped because the generator sets them directly or they are not
     * copied from the version.
     */
    private static final Set<String> DEPLOYED_APPLICATION_FIELDS = Sets.newHashSet("deployeds", "version", "environment");

    @Autowired
    public DeployedPropertySetter(RepositoryService repository, TypeCalculator typeCalculator) {
        this.repository = repository;
        this.calculator = typeCalculator;
    }

    public void setProperties(EmbeddedDeployedContainer<?, ?> deployed, EmbeddedDeployedContainer<?, ?> existingDeployed, ConsolidatedDictionary dictionary) {
        // On upgrade both items must have the same type; a null existing item means a fresh
        // deployment.
        Checks.checkArgument(existingDeployed == null || deployed.getType().equals(existingDeployed.getType()), "New and existing deployed types should be equal when upgrading (%s)", deployed.getType());

        for (PropertyDescriptor deployedPropDesc : deployed.getType().getDescriptor().getPropertyDescriptors()) {
            String name = deployedPropDesc.getName();
            if (UDM_FIELDS.contains(name)) {
                continue;
            }
            // Embedded deployeds are always rebuilt from the deployable; existing embedded
            // deployeds are not consulted.
            if (isEmbeddedProperty(deployedPropDesc)) {
                generateEmbeddeds(deployed, deployedPropDesc, dictionary);
                continue;
            }

            // The new and old deployables supply the source values that setProperty compares.
            ConfigurationItem deployable = deployed.getProperty("deployable");
            ConfigurationItem existingDeployable = existingDeployed == null ? null : existingDeployed.getProperty("deployable");
            setProperty(deployed, existingDeployed, deployable, existingDeployable, dictionary, deployedPropDesc);
        }
    }

    public void setProperties(DeployedApplication deployedApplication, DeployedApplication existingDeployedApplication, ConsolidatedDictionary dictionary) {
        for (PropertyDescriptor deployedPropDesc : deployedApplication.getType().getDescriptor().getPropertyDescriptors()) {
            String name = deployedPropDesc.getName();
            if (DEPLOYED_APPLICATION_FIELDS.contains(name)) {
                continue;
            }

            // For an application, the version plays the role that the deployable plays for a
            // deployed.
            ConfigurationItem version = deployedApplication.getVersion();
            ConfigurationItem existingVersion = (existingDeployedApplication != null) ? (existingDeployedApplication.getVersion()) : null;
            setProperty(deployedApplication, existingDeployedApplication, version, existingVersion, dictionary, deployedPropDesc);
        }
    }

    /**
     * Example: the old deployable had "8080", the old deployed has "8080" and the new deployable
     * has "9090", so 9090 is taken. If the old deployed had "8081", which differs from the old
     * source, 8081 is kept.
     */
    public void setProperty(ConfigurationItem deployed, ConfigurationItem existingDeployed, ConfigurationItem deployable, ConfigurationItem existingDeployable, ConsolidatedDictionary dictionary, PropertyDescriptor deployedPropDesc) {
        String name = deployedPropDesc.getName();
        Object existingDeployedValue = getValueIfExists(existingDeployed, name);
        Object existingDeployableValue = getValueIfExists(existingDeployable, name);
        Object deployableValue = getValueIfExists(deployable, name);
        // Null when the source type has no property of this name; convertIfNeeded then treats it
        // as matching any kind.
        PropertyDescriptor deployablePropDesc = deployable.getType().getDescriptor().getPropertyDescriptor(name);

        // By default the existing deployed value is kept; on a fresh deployment this is null.
        Object valueToSet = existingDeployedValue;
        PropertyDescriptor valueToSetPropDesc = deployedPropDesc;

        // A templated old source value means the deployed value was derived, so it is derived
        // again from the new source value.
        if ((existingDeployableValue != null) && MustachePlaceholderScanner.hasPlaceholders(existingDeployableValue, deployablePropDesc)) {
            valueToSet = deployableValue;
            valueToSetPropDesc = deployablePropDesc;
        } else if ((existingDeployableValue == null) && (deployableValue != null)) {
            valueToSet = deployableValue;
            valueToSetPropDesc = deployablePropDesc;
        } else if (existingDeployableValue != null) {
            PropertyDescriptor existingDeployablePropDesc = existingDeployable.getType().getDescriptor().getPropertyDescriptor(name);
            // The old source value is first converted to the deployed kind, so both sides are
            // compared by their toString forms.
            Object resolvedExistingDeployableValue = convertIfNeeded(existingDeployableValue, existingDeployablePropDesc, deployedPropDesc);
            if ((existingDeployedValue != null) && resolvedExistingDeployableValue.toString().equals(existingDeployedValue.toString())) {
                //existing deployed value equals the existing deployable value: take the new deployable value
                valueToSet = deployableValue;
                valueToSetPropDesc = deployablePropDesc;
            }
        }

        // Null or empty values are not resolved; only a dictionary entry keyed by the deployed
        // property's fqn can fill them, and without one the property is left untouched.
        if (isNullOrEmpty(valueToSet, valueToSetPropDesc)) {
            setDeployedFromDictionary(deployed, dictionary, deployedPropDesc, deployablePropDesc);
            return;
        }

        try {
            // The encrypted-value check can throw DictionaryValueException, which takes the same
            // fallback path as a failed resolution.
            Object deployedPropertyValue = dictionary.resolve(valueToSet, valueToSetPropDesc);
            checkWhetherValueIsSecureAndPropertyIsPassword(deployedPropertyValue, deployedPropDesc, valueToSet);
            setSilently(deployed, deployedPropDesc, convertIfNeeded(deployedPropertyValue, valueToSetPropDesc, deployedPropDesc));
        } catch (DictionaryValueException e) {
            //fallback on existing value
            setSilently(deployed, deployedPropDesc, existingDeployedValue);
            logger.info("Could not resolve dictionary keys for property " + deployablePropDesc + " on " + deployed + ".");
            logger.trace("Exception was", e);
        }
    }

    /**
     * Swallows any RuntimeException from the setter and logs it, so one bad property does not stop
     * the remaining properties.
     */
    private void setSilently(ConfigurationItem ci, PropertyDescriptor pd, Object value) {
        try {
            pd.set(ci, value);
        } catch (RuntimeException exc) {
            logger.error("Could not convert (resolved) value to correct type for property " + pd + " of " + ci + ". Property will be left empty.", exc);
        }
    }

    private Object getValueIfExists(ConfigurationItem configurationItem, String name) {
        if ((configurationItem != null) && configurationItem.hasProperty(name))
            return configurationItem.getProperty(name);
        return null;
    }

    private void checkWhetherValueIsSecureAndPropertyIsPassword(Object value, PropertyDescriptor deployedDesc, Object deployablePropertyValue) throws DictionaryValueException {
        // An encrypted value may only land in a password property; otherwise the value is
        // rejected.
        if (value instanceof EncryptedStringValue && !deployedDesc.isPassword()) {
            logger.warn("The deployable value [{}] resolved to an encrypted value, but property [{}] is not a password field.", deployablePropertyValue, deployedDesc.getFqn());
            throw new DictionaryValueException("The deployable value [%s] resolved to an encrypted value, but property [%s] is not a password field.", deployablePropertyValue, deployedDesc.getFqn());
        }
    }

    /**
     * Scalar kinds count as empty by their string form, so an integer 0 gives "0" and is not
     * empty; a kind not listed throws IllegalStateException.
     */
    private boolean isNullOrEmpty(Object value, PropertyDescriptor pd) {
        if (value == null) return true;
        switch (pd.getKind()) {
            case BOOLEAN:
            case INTEGER:
            case STRING:
            case ENUM:
            case DATE:
            case CI:
                return Strings.isNullOrEmpty(value.toString());

            case SET_OF_STRING:
            case SET_OF_CI:
            case LIST_OF_STRING:
            case LIST_OF_CI:
                return ((Collection<?>) value).isEmpty();

            case MAP_STRING_STRING:
                return ((Map<?, ?>) value).isEmpty();

            default:
                throw new IllegalStateException("Unsupported property kind: " + pd.getKind() + " for property: " + pd.getFqn());
        }
    }

    private void setDeployedFromDictionary(ConfigurationItem deployed, ConsolidatedDictionary dictionary, PropertyDescriptor deployedPropDesc, PropertyDescriptor deployablePropDesc) {
        // Unlike setSilently, this setter call lets a conversion or set failure propagate to the
        // caller.
        if (dictionary.containsKey(deployedPropDesc.getFqn())) {
            Object value = dictionary.get(deployedPropDesc.getFqn());
            value = convertIfNeeded(value, deployablePropDesc, deployedPropDesc);
            deployedPropDesc.set(deployed, value);
        }
    }
    //creates the correct CI if deployed expects it as a CI and the deployable supplies just a string (assuming it is an ID)
    private Object convertIfNeeded(Object valueToSet, PropertyDescriptor deployablePropDesc, PropertyDescriptor deployedPropDesc) {
        if (valueToSet == null) {
            return valueToSet;
        }
        // Checks run in order: a string becomes a CI read by id, a set or list of strings becomes
        // a set or list of CIs, and one string is split by commas into several CIs.
        if (optionalKind(deployablePropDesc, PropertyKind.STRING) && deployedPropDesc.getKind() == PropertyKind.CI) {
            return repository.read(valueToSet.toString());
        }
        if (optionalKind(deployablePropDesc, PropertyKind.SET_OF_STRING) && deployedPropDesc.getKind() == PropertyKind.SET_OF_CI) {
            return Sets.newHashSet(getCollectionOfCis(valueToSet));
        }
        if (optionalKind(deployablePropDesc, PropertyKind.STRING) && deployedPropDesc.getKind() == PropertyKind.SET_OF_CI) {
            // Example: "a,,b" splits to ids a and b, and each is read from the repository into a
            // set.
            return Sets.newHashSet(getCollectionOfCis(splitValue(valueToSet)));
        }
        if (optionalKind(deployablePropDesc, PropertyKind.LIST_OF_STRING) && deployedPropDesc.getKind() == PropertyKind.LIST_OF_CI) {
            return Lists.newArrayList(getCollectionOfCis(valueToSet));
        }
        if (optionalKind(deployablePropDesc, PropertyKind.STRING) && deployedPropDesc.getKind() == PropertyKind.LIST_OF_CI) {
            return Lists.newArrayList(getCollectionOfCis(splitValue(valueToSet)));
        }
        // Any value bound for a string property is stored by its toString form, an encrypted value
        // included, with only a warning.
        if (deployedPropDesc.getKind() == PropertyKind.STRING) {
            if (valueToSet instanceof EncryptedStringValue && !deployedPropDesc.isPassword()) {
                logger.warn("Going to write a Encrypted value as plaintext in [{}], as it is not a password field.", deployedPropDesc);
            }

            return valueToSet.toString();
        }
        // For the remaining kinds a StringValue is unwrapped to a plain string; all other values
        // pass through unchanged.
        if (valueToSet instanceof StringValue) {
            return valueToSet.toString();
        }

        return valueToSet;
    }

    private Collection<String> splitValue(Object valueToSet) {
        // Only String or StringValue input can be split; anything else fails the check.
        Checks.checkArgument(valueToSet instanceof String || valueToSet instanceof StringValue, "Should be String or StringValue to split.");
        Splitter splitter = Splitter.on(",").omitEmptyStrings();
        Iterable<String> strings = splitter.split(valueToSet.toString());
        return Lists.newArrayList(strings);
    }

    private boolean optionalKind(PropertyDescriptor deployablePropDesc, PropertyKind kind) {
        // A missing source descriptor counts as matching every kind.
        return deployablePropDesc == null || deployablePropDesc.getKind() == kind;
    }

    private Collection<ConfigurationItem> getCollectionOfCis(Object valueToSet) {
        Collection<ConfigurationItem> cis = Lists.newArrayList();
        // The value must be a collection of strings; each string is read as a CI id in iteration
        // order.
        for (String s : (Collection<String>) valueToSet) {
            cis.add(repository.read(s));
        }
        return cis;
    }

    private void generateEmbeddeds(EmbeddedDeployedContainer<?, ?> deployed, PropertyDescriptor deployedPropDesc, ConsolidatedDictionary dictionary) {
        ConfigurationItem deployable = deployed.getDeployable();
        String name = deployedPropDesc.getName();
        // The collection kind follows the deployed property kind: a list for LIST_OF_CI, otherwise
        // a set.
        Collection<EmbeddedDeployed<?, ?>> embeddedDeployeds = (deployedPropDesc.getKind() == PropertyKind.LIST_OF_CI) ? Lists.<EmbeddedDeployed<?, ?>>newArrayList() : Sets.<EmbeddedDeployed<?, ?>>newHashSet();
        PropertyDescriptor deployableProperty = deployable.getType().getDescriptor().getPropertyDescriptor(name);
        // When the deployable lacks the property, the deployed property is left as it was.
        if (deployableProperty == null) {
            logger.info("Deployed [{}] has embedded deployeds in property [{}] but deployable [{}] has no such property.", deployed.getId(), deployedPropDesc.getFqn(), deployable.getId());
            return;
        }
        @SuppressWarnings("unchecked")
        Collection<EmbeddedDeployable> embeddedDeployables = (Collection<EmbeddedDeployable>) deployableProperty.get(deployable);
        for (EmbeddedDeployable embeddedDeployable : embeddedDeployables) {
            //keep only the deployed types that fit the property's referenced type; more than one is ambiguous
            List<Type> embeddedDeployedTypes = calculator.findAllMostSpecificDeployedTypesForDeployableAndContainerTypes(embeddedDeployable.getType(), deployed.getType());
            Collection<Type> filtered = Collections2.filter(embeddedDeployedTypes, new Predicate<Type>() {
                @Override
                public boolean apply(Type input) {
                    return input.instanceOf(deployedPropDesc.getReferencedType());
                }
            });
            // A deployable with no fitting embedded type is skipped and the loop goes on.
            if (filtered.isEmpty()) {
                logger.info("Not found a matching EmbeddedDeployed type for [{}] and [{}]", embeddedDeployable.getType(), deployed.getType());
                continue;
            }
            // Two or more fitting types are ambiguous and stop the whole generation with an
            // exception.
            if (filtered.size() > 1) {
                logger.error("Found more than 1 ({}) compatible EmbeddedDeployed type for [{}] and [{}]", filtered, embeddedDeployable.getType(), deployed.getType());
                throw new Checks.IncorrectArgumentException("Found more than 1 (%s) compatible EmbeddedDeployed type for [%s] and [%s]", filtered, embeddedDeployable.getType(), deployed.getType());
            }

            Type embeddedDeployedType = filtered.iterator().next();
            // The id is derived from the parent deployed and the embedded deployable's name.
            EmbeddedDeployed embeddedDeployed = embeddedDeployedType.getDescriptor().newInstance(IdGenerator.generateId(deployed, embeddedDeployable.getName()));
            embeddedDeployed.setDeployable(embeddedDeployable);
            embeddedDeployed.setContainer(deployed);
            // The name is resolved only when it contains placeholders; a resolution failure fails
            // the generation.
            if (MustachePlaceholderScanner.hasPlaceholders(embeddedDeployed.getName())) {
                try {
                    dictionary.resolveDeployedName(embeddedDeployed);
                } catch (DictionaryValueException e) {
                    throw new DeployedGenerator.IncorrectDeployedException(e, "Couldn't generate name for deployed from [%s]", embeddedDeployable.getId());
                }
            }
            embeddedDeployeds.add(embeddedDeployed);
            // Recursion fills the embedded deployed's own properties, including any nested
            // embeddeds, with no existing item.
            setProperties(embeddedDeployed, null, dictionary);
        }
        // The whole collection is replaced, so embedded deployeds dropped from the deployable
        // disappear.
        deployedPropDesc.set(deployed, embeddedDeployeds);
    }

    private boolean isEmbeddedProperty(PropertyDescriptor propertyDescriptor) {
        // Embedded properties are containment sets or lists whose referenced type is a subtype of
        // EmbeddedDeployed.
        return propertyDescriptor.isAsContainment()
                && ((propertyDescriptor.getKind() == PropertyKind.SET_OF_CI) ||
                    (propertyDescriptor.getKind() == PropertyKind.LIST_OF_CI))
                && propertyDescriptor.getReferencedType().isSubTypeOf(Type.valueOf(EmbeddedDeployed.class));
    }

    private static final Logger logger = LoggerFactory.getLogger(DeployedPropertySetter.class);
}
