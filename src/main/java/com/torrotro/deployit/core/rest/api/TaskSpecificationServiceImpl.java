/*
 * Builds the task specification for a deployment, dispatching on its type. Initial and update
 * deployments first read the currently deployed versions into a separate "previous" workdir. They
 * then build a multi-delta specification and check referential integrity unless previewing or
 * forcing a redeploy, and pass both the request workdir from WorkdirHolder and the previous
 * workdir to the deployment service. Undeployments check the UNDEPLOY permission, may fill in
 * dependency groups, and check integrity on a change set that ContainersToEnvironmentContributor
 * has processed. Step generation always runs against the workdir held in WorkdirHolder for the
 * current thread.
 */
package com.torrotro.deployit.core.rest.api;

import ai.digital.deploy.core.common.security.permission.DeployitPermissions;

import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.core.rest.resteasy.WorkdirHolder;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.deployment.ChangeSetBuilder;
import com.torrotro.deployit.deployment.planner.ContainersToEnvironmentContributor;
import com.torrotro.deployit.deployment.planner.MultiDeltaSpecification;
import com.torrotro.deployit.engine.api.dto.Deployment;
import com.torrotro.deployit.engine.tasker.TaskSpecification;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.repository.ChangeSet;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.repository.WorkDirFactory;
import com.torrotro.deployit.service.dependency.DependencyService;
import com.torrotro.deployit.service.deployment.DeploymentService;
import com.torrotro.deployit.service.deployment.TaskSpecificationService;
import com.torrotro.xlplatform.utils.Implicits;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("taskSpecificationService")
public class TaskSpecificationServiceImpl extends AbstractSecuredResource implements TaskSpecificationService {
    protected static final Logger logger = LoggerFactory.getLogger(TaskSpecificationServiceImpl.class);

    private final RepositoryService repositoryService;
    private final DeploymentService deploymentService;
    private final DependencyService dependencyService;
    private final WorkDirFactory workDirFactory;

    @Autowired
    public TaskSpecificationServiceImpl(RepositoryService repositoryService,
                                        DeploymentService deploymentService,
                                        DependencyService dependencyService,
                                        WorkDirFactory workDirFactory) {
        this.repositoryService = repositoryService;
        this.deploymentService = deploymentService;
        this.dependencyService = dependencyService;
        this.workDirFactory = workDirFactory;
    }

    /**
     * INITIAL and UPDATE share one path and UNDEPLOYMENT has its own; any other type is rejected
     * with IllegalArgumentException.
     */
    @Override
    public TaskSpecification createDeploymentTask(Deployment deployment, boolean previewMode) {
        switch (deployment.getDeploymentType()) {
            case INITIAL:
            case UPDATE:
                return createTask(deployment, previewMode);
            case UNDEPLOYMENT:
                return createUndeploymentTask(deployment, previewMode);
            default:
                throw new IllegalArgumentException("Unknown deployment type: " + deployment.getDeploymentType());
        }
    }

    /**
     * The "previous" workdir holds the stored copies of deployed applications being updated, and
     * it is handed on to step generation, so it stays alive after a successful non-preview call.
     */
    private TaskSpecification createTask(Deployment deployment, boolean previewMode) {
        // create workdir for existing deployment
        final WorkDir workDirForExistingDeployment = workDirFactory.newWorkDir("previous");
        logger.trace("Got workdir [{}] for reading existing deployment", workDirForExistingDeployment);

        // The deployed application must be a DeployedApplication, or the cast fails. Force
        // redeploy skips the integrity check and adds a hint to the log if generation fails.
        boolean isForceRedeploy = ((DeployedApplication) deployment.getDeployedApplication()).isForceRedeploy();

        try {
            // create delta specification
            MultiDeltaSpecification deltaSpecification = createDeltaSpecification(deployment, readExistingDeployedApplication(deployment, workDirForExistingDeployment));

            // check referential integrity
            if (!previewMode && !isForceRedeploy) {
                // Integrity is checked on the change set derived from the delta, before any steps
                // are generated, so an inconsistent change stops here.
                repositoryService.checkReferentialIntegrity(ChangeSetBuilder.determineChanges(deltaSpecification));
            }

            // generate steps
            return deploymentService.getTaskFullSpecification(
                    deployment.getId(),
                    deltaSpecification,
                    WorkdirHolder.get(),
                    workDirForExistingDeployment);
        } catch (RuntimeException e) {
            if (isForceRedeploy) {
                logger.error("Unable to generate steps for application "
                        + deployment.getDeployedApplication().getName()
                        + ". Try with flag 'Force Redeploy' disabled in deployment properties");
            }
            // On any runtime failure both workdirs are removed before the exception is rethrown,
            // so a failed attempt leaves none of its files behind.
            workDirForExistingDeployment.delete();
            WorkdirHolder.get().delete();
            throw e;
        } finally {
            // cleanup deployed artifact dir
            if (previewMode) {
                // This runs after the return value has been computed, so a preview still gets its
                // specification before the previous workdir goes.
                workDirForExistingDeployment.delete();
            }
        }
    }

    /**
     * Only INITIAL and UPDATE are valid here; undeployments never reach this method through
     * createDeploymentTask.
     */
    private MultiDeltaSpecification createDeltaSpecification(Deployment deployment,
                                                             Map<String, DeployedApplication> existingDeployedApplications) {
        switch (deployment.getDeploymentType()) {
            case INITIAL:
                return deploymentService.prepareInitialSpecification(deployment, existingDeployedApplications);
            case UPDATE:
                return deploymentService.prepareUpgradeSpecification(deployment, existingDeployedApplications);
            default:
                throw new IllegalArgumentException("Deployment " + deployment.getId() + " has invalid type " + deployment.getDeploymentType());
        }
    }

    private TaskSpecification createUndeploymentTask(Deployment deployment, boolean previewMode) {
        DeployedApplication deployedApplication = (DeployedApplication) deployment.getDeployedApplication();

        // Permission is checked on the environment of the application before any dependency or
        // delta work is done.
        checkPermission(DeployitPermissions.UNDEPLOY(), deployedApplication.getEnvironment().getId());
        // Groups are computed only when the application asks for its dependencies to be undeployed
        // and the caller has not already supplied groups, so supplied groups are kept as given.
        if(deployedApplication.isUndeployDependencies() &&
                deployment.getGroupedRequiredDeployments().isEmpty()) {
            applyUnDeploymentGroups(deployedApplication, deployment);
        }

        MultiDeltaSpecification deltaSpecification = deploymentService.prepareUndeploymentWithDependencies(deployment);
        if (!previewMode) {
            // check referential integrity
            ChangeSet changeSet = ChangeSetBuilder.determineChanges(deltaSpecification);

            // The integrity check below runs on the change set after this contributor has been
            // applied to it together with the delta.
            new ContainersToEnvironmentContributor().contribute(deltaSpecification, changeSet, null);

            repositoryService.checkReferentialIntegrity(changeSet);
        }
        // Unlike createTask, no previous workdir is passed, because nothing existing is read here.
        return deploymentService.getTaskFullSpecification(deployment.getId(), deltaSpecification, WorkdirHolder.get());
    }

    /**
     * Takes the deployment plus its required deployments, keeps only UPDATE ones, and reads each
     * stored deployed application into workDir, keyed by id. For example, an INITIAL deployment
     * with two UPDATE dependencies yields a map of two entries, and one with none yields an empty
     * map. Maps.uniqueIndex throws IllegalArgumentException if two entries share an id. The reads
     * happen lazily, while the index is built.
     */
    private Map<String, DeployedApplication> readExistingDeployedApplication(Deployment deployment, WorkDir workDir) {
        return Maps.uniqueIndex(
                Iterables.transform(
                        Iterables.filter(Iterables.concat(Collections.singleton(deployment), deployment.getRequiredDeployments()), d -> d.isOfType(Deployment.DeploymentType.UPDATE)),
                        input -> (DeployedApplication) repositoryService.read(input.getDeployedApplication().getId(), workDir)),
                BaseConfigurationItem::getId);
    }

    /**
     * Does nothing unless the server is configured to resolve application dependencies. Otherwise
     * each dependency group becomes a group of undeployment Deployments in the same order. For
     * example, [[A, B], [C]] becomes [[undeploy A, undeploy B], [undeploy C]], and the result
     * replaces the grouped required deployments.
     */
    @Override
    public void applyUnDeploymentGroups(DeployedApplication deployedApplication, Deployment unDeployment) {
        if (ServerConfiguration.getInstance().isServerResolveApplicationDependencies()) {
            // The dependency service also validates the deletion, so a failure there stops before
            // any groups are set.
            List<List<DeployedApplication>> dependenciesToDelete = Implicits.listOfListToJavaListOfList(dependencyService.findDependencyGroupsToDeleteAndValidate(deployedApplication));
            List<List<Deployment>> unDeploymentGroups = dependenciesToDelete.stream().map(group -> group.stream().map(app -> DeploymentWriter.createDeployment(app, Deployment.DeploymentType.UNDEPLOYMENT)).collect(Collectors.toList())).collect(Collectors.toList());
            unDeployment.setGroupedRequiredDeployments(unDeploymentGroups);
        }
    }

}
