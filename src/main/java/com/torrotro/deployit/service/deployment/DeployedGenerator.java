/*
 * Creates deployed items from a deployable and a container, upgrades an existing deployed to a new
 * deployable, and creates or upgrades a deployed application for a version and environment. Each
 * path first builds a bare instance from the type's descriptor with an id and wires its source and
 * target. It then hands the instance to DeployedPropertySetter to fill properties and, for
 * deployeds, to the placeholder resolver, in that order. The most-specific path asks
 * TypeCalculator for a deployed type and a tag matcher for approval, and yields null when either
 * fails.
 */
package com.torrotro.deployit.service.deployment;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.Environment;
import com.torrotro.deployit.plugin.api.udm.Version;
import com.torrotro.deployit.server.api.util.IdGenerator;
import com.torrotro.deployit.service.replacement.ConsolidatedDictionary;
import com.torrotro.deployit.service.replacement.DictionaryValueException;
import com.torrotro.deployit.service.replacement.MustachePlaceholderScanner;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DeployedGenerator {
    /**
     * Finds the most specific deployed type for a deployable type and container type pair.
     */
    private TypeCalculator calculator;
    private TagMatcher tagMatcher;
    private DeployedArtifactPlaceholdersResolver placeholdersResolver;
    /**
     * Shared with the deployed application paths, which use it without the placeholder resolver.
     */
    private DeployedPropertySetter deployedPropertySetter;


    private final ManualTagMatcher manualTagMatcher;

    @Autowired
    public DeployedGenerator(TypeCalculator calculator, DeployedArtifactPlaceholdersResolver placeholdersResolver, DeployedPropertySetter deployedPropertySetter) {
        this.calculator = calculator;
        this.placeholdersResolver = placeholdersResolver;
        this.deployedPropertySetter = deployedPropertySetter;
        // Both matchers are created here, not injected; ManualTagMatcher must be a TagMatcher
        // subtype because it is passed where a TagMatcher is expected.
        this.tagMatcher = new TagMatcher();
        this.manualTagMatcher = new ManualTagMatcher();
    }

    //Generates a Deployed if a deployed type can be found and the tags match (manual tag matching)
    public Deployed<?, ?> createMostSpecificDeployed(Deployable deployable, Container container, ConsolidatedDictionary dictionary) {
        // Differs from autoGenerateMostSpecificDeployed only in the tag matcher used, and can
        // return null.
        return generateMostSpecificDeployed(deployable, container, dictionary, manualTagMatcher);
    }

    //Generates a Deployed if a deployed type can be found and the tags match
    public Deployed<?, ?> autoGenerateMostSpecificDeployed(Deployable deployable, Container container, ConsolidatedDictionary dictionary) {
        return generateMostSpecificDeployed(deployable, container, dictionary, tagMatcher);
    }

    /**
     * Uses the caller's deployed type as given, with no tag check and no search for a more
     * specific type.
     */
    public Deployed<?, ?> generateDeployed(Deployable deployable, Container container, Type deployedType, ConsolidatedDictionary dictionary) {
        Deployed<Deployable,Container> deployed = basicDeployed(deployable, container, deployedType, dictionary);
        // A null existing deployed means there is nothing to carry over, so values come from the
        // deployable and the dictionary.
        deployedPropertySetter.setProperties(deployed, null, dictionary);
        placeholdersResolver.resolvePlaceholders(deployed, null, dictionary);
        return deployed;
    }

    private Deployed<?, ?> generateMostSpecificDeployed(Deployable deployable, Container container, ConsolidatedDictionary dictionary, TagMatcher tagMatcher) {
        Deployed<?, ?> deployed = null;
        // Null here means no deployed type exists for this deployable and container pair.
        Type deployedType = calculator.findMostSpecificDeployedTypeForDeployableAndContainerTypes(deployable.getType(), container.getType());

        // The type test comes first, so the tag matcher is skipped when no type was found; callers
        // must handle the null result.
        if ((deployedType != null) && tagMatcher.areMatching(deployable, container)) {
            deployed = generateDeployed(deployable, container, deployedType, dictionary);
        }
        return deployed;
    }

    private Deployed<Deployable, Container> basicDeployed(Deployable deployable, Container container, Type deployedType, ConsolidatedDictionary dictionary) {
        Descriptor deployedDesc = DescriptorRegistry.getDescriptor(deployedType);
        // The id is derived from the container and the deployable, so the same pair always gives
        // the same id input.
        Deployed<Deployable, Container> deployed = deployedDesc.newInstance(IdGenerator.generateId(container, deployable));
        deployed.setDeployable(deployable);
        deployed.setContainer(container);
        try {
            // A DictionaryValueException is rethrown as IncorrectDeployedException, which carries
            // status code 400.
            dictionary.resolveDeployedName(deployed);
        } catch (DictionaryValueException e) {
            throw new IncorrectDeployedException(e, "Couldn't generate name for deployed from [%s]", deployable.getName());
        }
        return deployed;
    }

    public Deployed<?, ?> generateUpgradedDeployed(Deployable newDeployable, Deployed<?, ?> existingDeployed, ConsolidatedDictionary dictionary) {
        // The existing deployed is passed on, so the property setter can keep values that differ
        // from the old deployable.
        Deployed<Deployable, Container> upgradedDeployed = createUpgradedDeployed(newDeployable, existingDeployed, dictionary);
        this.deployedPropertySetter.setProperties(upgradedDeployed, existingDeployed, dictionary);
        placeholdersResolver.resolvePlaceholders(upgradedDeployed, existingDeployed, dictionary);
        return upgradedDeployed;
    }

    public DeployedApplication createDeployedApplication(Version pkg, Environment env, ConsolidatedDictionary dictionary) {
        Descriptor deployedApplicationDescriptor = DescriptorRegistry.getDescriptor(Type.valueOf(DeployedApplication.class));
        // Created with an empty id; version and environment are set before IdGenerator is called
        // on it.
        DeployedApplication deployedApplication = deployedApplicationDescriptor.newInstance("");
        deployedApplication.setVersion(pkg);
        deployedApplication.setEnvironment(env);
        IdGenerator.generateId(deployedApplication);
        this.deployedPropertySetter.setProperties(deployedApplication, null, dictionary);
        return deployedApplication;
    }

    private Deployed<Deployable, Container> createUpgradedDeployed(Deployable newDeployable, Deployed<?, ?> existingDeployed, ConsolidatedDictionary dictionary) {
        // The existing deployed's descriptor is reused, so the upgraded deployed keeps its type;
        // setProperties rejects a type change.
        Descriptor deployedDesc = DescriptorRegistry.getDescriptor(existingDeployed.getType());
        Type deployableType = deployedDesc.getDeployableType();
        Type newDeployableType = newDeployable.getType();
        // Example: if the old deployed was built for deployable type A, a new deployable of type A
        // or of a registered subtype of A passes; any other type makes Checks throw.
        Checks.checkArgument(deployableType.equals(newDeployableType) || DescriptorRegistry.getSubtypes(deployableType).contains(newDeployableType), "The new Deployable type %s should be assignable to %s", newDeployableType, deployableType);

        // Without placeholders in the new deployable's name, the old id and name carry over
        // unchanged.
        boolean deployableNameHasPlaceholders = MustachePlaceholderScanner.hasPlaceholders(newDeployable.getName());
        String deployedId = existingDeployed.getId();
        if (deployableNameHasPlaceholders) {
            // With placeholders, the id is rebuilt from the old container and the new deployable,
            // and the name is resolved below.
            deployedId = IdGenerator.generateId(existingDeployed.getContainer(), newDeployable);
        }

        Deployed<Deployable, Container> upgradedDeployed = deployedDesc.newInstance(deployedId);
        upgradedDeployed.setDeployable(newDeployable);
        upgradedDeployed.setContainer(existingDeployed.getContainer());
        if (deployableNameHasPlaceholders) {
            try {
                dictionary.resolveDeployedName(upgradedDeployed);
            } catch (DictionaryValueException e) {
                throw new IncorrectDeployedException(e, "Couldn't generate name for deployed from [%s]", newDeployable.getId());
            }
        }
        return upgradedDeployed;
    }

    public DeployedApplication createUpgradeDeployedApplication(Version newVersion, DeployedApplication deployedApplication, ConsolidatedDictionary dictionary) {
        Descriptor deployedApplicationDescriptor = DescriptorRegistry.getDescriptor(Type.valueOf(DeployedApplication.class));
        // Keeps the old application id and environment, and replaces only the version.
        DeployedApplication newDeployedApplication = deployedApplicationDescriptor.newInstance(deployedApplication.getId());
        newDeployedApplication.setEnvironment(deployedApplication.getEnvironment());
        newDeployedApplication.setVersion(newVersion);
        deployedPropertySetter.setProperties(newDeployedApplication, deployedApplication, dictionary);
        return newDeployedApplication;
    }

    /**
     * Thrown when a deployed name cannot be resolved from the dictionary.
     */
    @HttpResponseCodeResult(statusCode = 400)
    public static class IncorrectDeployedException extends DeployitException {
        IncorrectDeployedException(Throwable cause, String messageTemplate, Object... params) {
            super(cause, messageTemplate, params);
        }
    }
}
