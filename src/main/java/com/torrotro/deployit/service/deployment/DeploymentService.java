/*
 * Builds the delta specification for an initial deployment, an upgrade or an undeployment of a
 * deployed application, then turns such a specification into a task specification that can be run.
 * Each prepare method seeds a DeltaSpecificationBuilder with its operation and hands the old and
 * new sets of deployeds to DeploymentOperationCalculator. An initial deployment passes an empty
 * old set and an undeployment passes an empty new set. The public getTaskSpecification clears
 * tokens on the application, on each delta's deployed and on their embedded deployeds. It then has
 * the Planner build a plan against a repository opened on the current work dir and wraps the
 * plan's steps in TaskSteps. Plan listeners, a work dir cleaner, a RepositoryUpdateTrigger and a
 * PartialCommitTrigger are attached as listeners.
 */
package com.torrotro.deployit.service.deployment;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.torrotro.deployit.deployment.planner.DeltaSpecificationBuilder;
import com.torrotro.deployit.deployment.planner.Plan;
import com.torrotro.deployit.deployment.planner.Planner;
import com.torrotro.deployit.engine.tasker.TaskSpecification;
import com.torrotro.deployit.engine.tasker.TaskStep;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.flow.PreviewStep;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployed;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.repository.RepositoryAdapterFactory;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.task.TaskType;
import com.torrotro.deployit.task.WorkdirCleanerTrigger;
import com.torrotro.deployit.task.step.RepositoryUpdateStep;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Lists.transform;
import static com.google.common.collect.Sets.newHashSet;
import static com.torrotro.deployit.plugin.api.deployment.specification.Operation.DESTROY;
import static com.torrotro.deployit.plugin.api.reflect.PropertyKind.LIST_OF_CI;
import static com.torrotro.deployit.plugin.api.reflect.PropertyKind.SET_OF_CI;
import static com.torrotro.deployit.task.TaskMetadata.putMetadata;
import static com.torrotro.deployit.task.TaskType.INITIAL;
import static com.torrotro.deployit.task.TaskType.UNDEPLOY;
import static com.torrotro.deployit.task.TaskType.UPGRADE;

@Component
public class DeploymentService {
    private final Planner planner;
    private RepositoryAdapterFactory repositoryFactory;

    @Autowired
    public DeploymentService(Planner planner, RepositoryAdapterFactory repositoryFactory) {
        this.planner = planner;
        this.repositoryFactory = repositoryFactory;
    }

    /**
     * The old side is a fresh empty set, so the calculator sees every deployed of the application
     * as new.
     */
    public DeltaSpecification prepareInitialDeployment(DeployedApplication deployedApp) {
        DeltaSpecificationBuilder builder = DeltaSpecificationBuilder.newSpecification().initial(deployedApp);
        DeploymentOperationCalculator.calculate(builder, newHashSet(), deployedApp.getDeployeds());
        return builder.build();
    }

    public DeltaSpecification prepareUpgradeDeployment(DeployedApplication newDeployment, DeployedApplication existingDeployment) {
        // Runs before the builder is created, so the existing application handed to the builder
        // and the calculator already carries the copied transient values.
        copyTransientProperties(newDeployment, existingDeployment);

        DeltaSpecificationBuilder builder = DeltaSpecificationBuilder.newSpecification().upgrade(existingDeployment, newDeployment);

        logger.trace("Incoming Deployeds {}", newDeployment.getDeployeds());
        logger.trace("Existing Deployeds {}", existingDeployment.getDeployeds());

        DeploymentOperationCalculator.calculate(builder, existingDeployment.getDeployeds(), newDeployment.getDeployeds());
        return builder.build();
    }

    /**
     * Copies a transient property only when it is non-null on the new application and null on the
     * existing one, so existing values are never overwritten. For example, a transient property
     * set to "x" on new and unset on existing becomes "x" on existing; if existing already holds
     * "y", it stays "y". Properties that are not transient are never touched.
     */
    private void copyTransientProperties(DeployedApplication newDeployment, DeployedApplication existingDeployment) {
        Descriptor descriptor = newDeployment.getType().getDescriptor();
        logger.debug("Copying transient properties to previous deployed application for {}", newDeployment.getId());

        for (PropertyDescriptor pd : descriptor.getPropertyDescriptors()) {
            if (!pd.isTransient()) {
                logger.trace("Skipping copy of non-transient property {}", pd.getFqn());
                continue;
            }
            if (pd.get(newDeployment) != null && pd.get(existingDeployment) == null) {
                logger.debug("Copying transient property {} to existing deployment", pd.getFqn());
                pd.set(existingDeployment, pd.get(newDeployment));
            } else {
                logger.trace("Skipping copy of property {} as it is either not set on 'new', or already set on 'existing'", pd.getFqn());
            }
        }
    }

    /**
     * Mirror of the initial case: the new side is an empty set, so every existing deployed is
     * handed over as something to remove.
     */
    public DeltaSpecification prepareUndeployment(DeployedApplication deployedApplication) {
        DeltaSpecificationBuilder builder = DeltaSpecificationBuilder.newSpecification().undeploy(deployedApplication);
        DeploymentOperationCalculator.calculate(builder, deployedApplication.getDeployeds(), newHashSet());
        return builder.build();
    }

    /**
     * CREATE and MODIFY take their metadata from the new deployed application and DESTROY takes it
     * from the previous one, while the MODIFY description names the previous application's id. An
     * operation outside these three cases matches no branch, so the method returns null.
     */
    public TaskSpecification getTaskSpecification(DeltaSpecification deltaSpecification, WorkDir currentWorkDir, WorkDir... workdirsToCleanup) {
        TaskSpecification spec = null;
        switch (deltaSpecification.getOperation()) {
            case CREATE:
                spec = getTaskSpecification("Initial deployment of " + deltaSpecification.getDeployedApplication().getId(), deltaSpecification, currentWorkDir, workdirsToCleanup);
                addMetadata(spec, deltaSpecification.getDeployedApplication(), INITIAL);
                break;
            case DESTROY:
                spec = getTaskSpecification("Undeployment of " + deltaSpecification.getPreviousDeployedApplication().getId(), deltaSpecification, currentWorkDir, workdirsToCleanup);
                addMetadata(spec, deltaSpecification.getPreviousDeployedApplication(), UNDEPLOY);
                break;
            case MODIFY:
                String description = "Update deployment of " + deltaSpecification.getPreviousDeployedApplication().getId();
                spec = getTaskSpecification(description, deltaSpecification, currentWorkDir, workdirsToCleanup);
                addMetadata(spec, deltaSpecification.getDeployedApplication(), UPGRADE);
                break;
        }
        return spec;
    }

    private TaskSpecification getTaskSpecification(String description, DeltaSpecification specification, WorkDir currentWorkDir, WorkDir... workDirsToCleanup) {
        // Tokens are cleared on the specification's objects before the planner sees them.
        unsetTokensForRealityPush(specification);
        File currentWorkDirPath = new File(currentWorkDir.getPath());
        // The plan is built against a repository adapter created on the current work dir's path,
        // the same path later given to the task specification.
        Plan plan = planner.plan(specification, repositoryFactory.create(currentWorkDirPath));
        logger.info("Generated plan:\n{}", plan.writePlan(new StringWriter()));
        // The task owner is the name of the current authentication from Permissions, and the step
        // list is never empty, see getNonEmptyStepList.
        TaskSpecification spec = new TaskSpecification(description, Permissions.getAuthentication().getName(), getNonEmptyStepList(plan), null, currentWorkDirPath, true);
        spec.getListeners().addAll(plan.getListeners());
        // The current work dir is appended to the caller's extra dirs, so the cleaner trigger
        // covers both the extra dirs and the dir the plan's repository was opened on.
        ArrayList<WorkDir> workDirs = Lists.newArrayList(workDirsToCleanup);
        workDirs.add(currentWorkDir);
        spec.getListeners().add(new WorkdirCleanerTrigger(workDirs));
        spec.getListeners().add(new RepositoryUpdateTrigger(specification));
        spec.getListeners().add(new PartialCommitTrigger(specification, plan.getCheckpoints()));
        return spec;
    }

    /**
     * Clears the token on the deployed application and on the new deployed of each delta,
     * recursing into embedded deployeds.
     */
    private static void unsetTokensForRealityPush(DeltaSpecification specification) {
        specification.getDeployedApplication().set$token(null);
        for (Delta delta : specification.getDeltas()) {
            ConfigurationItem ci = delta.getDeployed();
            unsetTokenOnCi(ci);
        }
    }

    /**
     * Only BaseConfigurationItem instances are cleared; a null deployed, such as the one a DESTROY
     * delta may carry, fails the instanceof test and is skipped.
     */
    private static void unsetTokenOnCi(ConfigurationItem ci) {
        if (ci instanceof BaseConfigurationItem) {
            BaseConfigurationItem bci = (BaseConfigurationItem) ci;
            bci.set$token(null);
            unsetTokensOnEmbeddeds(bci);
        }
    }

    /**
     * Picks properties that are containments, are of kind LIST_OF_CI or SET_OF_CI, and reference
     * EmbeddedDeployed or a subtype of it. Each item in those collections goes back through
     * unsetTokenOnCi, so embeddeds nested at any depth are cleared as well.
     */
    private static void unsetTokensOnEmbeddeds(BaseConfigurationItem deployed) {
        Collection<PropertyDescriptor> propertyDescriptors = deployed.getType().getDescriptor().getPropertyDescriptors();
        Collection<PropertyDescriptor> embeddedProperties = Collections2.filter(propertyDescriptors, new Predicate<PropertyDescriptor>() {
            @Override
            public boolean apply(PropertyDescriptor input) {
                return input.isAsContainment() &&
                        EnumSet.of(LIST_OF_CI, SET_OF_CI).contains(input.getKind()) &&
                        input.getReferencedType().instanceOf(Type.valueOf(EmbeddedDeployed.class));
            }
        });
        for (PropertyDescriptor embeddedProperty : embeddedProperties) {
            Collection<ConfigurationItem> c = (Collection<ConfigurationItem>) embeddedProperty.get(deployed);
            for (ConfigurationItem configurationItem : c) {
                unsetTokenOnCi(configurationItem);
            }
        }
    }

    /**
     * Adds five string entries: the environment's id and name, the version's name, the name of the
     * version's application, and the task type's enum name.
     */
    private static void addMetadata(TaskSpecification spec, DeployedApplication deployedApp, TaskType taskType) {
        putMetadata(spec, "environment_id", deployedApp.getEnvironment().getId());
        putMetadata(spec, "environment", deployedApp.getEnvironment().getName());
        putMetadata(spec, "version", deployedApp.getVersion().getName());
        putMetadata(spec, "application", deployedApp.getVersion().getApplication().getName());
        putMetadata(spec, "taskType", taskType.name());
    }

    /**
     * A plan with no steps still yields a task with a single RepositoryUpdateStep. Otherwise each
     * step with its deltas becomes a TaskStep whose metadata holds deployed_0, deployed_1 and so
     * on, plus order and previewAvailable. For example, a step holding a CREATE delta for A and
     * then a DESTROY delta whose previous is B gets deployed_0 set to A's id and deployed_1 set to
     * B's id.
     */
    private static List<TaskStep> getNonEmptyStepList(Plan plan) {
        if (plan.getSteps().isEmpty())
            return newArrayList(new TaskStep(new RepositoryUpdateStep()));
        return newArrayList(transform(plan.getStepsWithDelta(), new Function<Plan.StepWithDelta, TaskStep>() {
            @Override
            public TaskStep apply(Plan.StepWithDelta input) {
                TaskStep taskStep = new TaskStep(input.getStep());
                int i = 0;
                for (Delta delta : input.getDeltas()) {
                    taskStep.getMetadata().put("deployed_" + i++, getActiveDeployed(delta).getId());
                    // Order and previewAvailable are written inside the delta loop, so a step with
                    // no deltas gets neither key; rewriting them for each delta stores the same
                    // value each time.
                    taskStep.getMetadata().put("order", Integer.toString(input.getStep().getOrder()));
                    taskStep.getMetadata().put("previewAvailable", Boolean.toString(input.getStep() instanceof PreviewStep));
                }
                return taskStep;
            }
        }));
    }

    private static Deployed getActiveDeployed(Delta delta) {
        // A DESTROY delta describes something being removed, so its previous deployed is the one
        // reported; every other operation reports the new deployed.
        return delta.getOperation() == DESTROY ? delta.getPrevious() : delta.getDeployed();
    }

    private static final Logger logger = LoggerFactory.getLogger(DeploymentService.class);
}
