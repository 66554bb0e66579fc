/*
 * Spring service that turns repository configuration items into deployment objects, validates
 * them, builds step previews and registers deployment tasks with the execution engine. The prepare
 * and generate methods read versions, environments and deployed applications, check permissions
 * and fill a Deployment with deployeds. validate and createTask run the validator, which also
 * rewrites the deployment's deployed lists and attaches messages. createTask registers a task
 * specification, publishes a creation event and reports property changes, and startDeploymentTask
 * later queues it. Step previews are cached per deployment id together with a work directory that
 * is deleted when the entry is removed; most entry points drop the entry for the deployment first.
 */
package com.torrotro.deployit.core.rest.api;

import ai.digital.deploy.core.common.security.permission.DeployitPermissions;

import com.google.common.base.Predicates;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.rest.resteasy.WorkdirHolder;
import com.torrotro.deployit.engine.api.dto.AbstractDto;
import com.torrotro.deployit.engine.api.dto.Deployment;
import com.torrotro.deployit.engine.api.dto.SelectedDeployment;
import com.torrotro.deployit.engine.api.execution.BlockState;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.api.execution.TaskPreviewBlock;
import com.torrotro.deployit.engine.spi.event.TaskCreatedEvent;
import com.torrotro.deployit.engine.spi.event.TaskStartedEvent;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.tasker.Block;
import com.torrotro.deployit.engine.tasker.BlockPath;
import com.torrotro.deployit.engine.tasker.PreviewStepAdapter;
import com.torrotro.deployit.engine.tasker.StepBlock;
import com.torrotro.deployit.engine.tasker.Task;
import com.torrotro.deployit.engine.tasker.TaskExecutionEngine;
import com.torrotro.deployit.engine.tasker.TaskSpecification;
import com.torrotro.deployit.engine.tasker.TaskStep;
import com.torrotro.deployit.event.DeployedChangeEventHandler;
import com.torrotro.deployit.event.EventBusHolder;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.Deprecations;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.CompositePackage;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployed;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployedContainer;
import com.torrotro.deployit.plugin.api.udm.Environment;
import com.torrotro.deployit.plugin.api.udm.Version;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.deployit.repository.DictionaryRepository;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.server.api.util.IdGenerator;
import com.torrotro.deployit.service.deployment.DeployedService;
import com.torrotro.deployit.service.deployment.DeploymentTaskService;
import com.torrotro.deployit.service.deployment.GeneratedDeployeds;
import com.torrotro.deployit.service.deployment.ResolvedPlaceholderGenerator;
import com.torrotro.deployit.service.deployment.RollbackService;
import com.torrotro.deployit.service.deployment.TaskSpecificationService;
import com.torrotro.deployit.service.externalproperties.ExternalPropertiesResolver;
import com.torrotro.deployit.service.validation.Validator;
import com.torrotro.deployit.spring.BeanWrapper;

import jakarta.annotation.PreDestroy;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import static com.google.common.collect.Lists.newArrayList;
import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.deployit.checks.Checks.checkNotNull;
import static com.torrotro.deployit.core.rest.api.DeploymentUtils.checkAndCast;

/**
 * taskQueueService, checkOwnership, checkPermission and hasPermission are not declared in this
 * class and come from the types it extends or implements.
 */
@Service
public class DeploymentTaskServiceImpl extends AbstractTaskResource implements DeploymentTaskService {

    @Autowired
    private RepositoryService repositoryService;

    @Autowired
    private ExternalPropertiesResolver externalPropertiesResolver;

    @Autowired
    private DeployedService deployedService;

    @Autowired
    private RollbackService rollbackService;

    /**
     * The engine is reached through get() at every use rather than being stored directly.
     */
    @Autowired
    private BeanWrapper<TaskExecutionEngine> engine;

    @Autowired
    private Validator validator;

    @Autowired
    private PermissionChecker permissionChecker;

    @Autowired
    private DeploymentObjectGenerator deploymentObjectGenerator;

    /**
     * The qualifier picks the bean named taskSpecificationService when several
     * TaskSpecificationService beans exist.
     */
    @Autowired
    @Qualifier("taskSpecificationService")
    private TaskSpecificationService taskSpecificationService;

    @Autowired
    private DictionaryRepository dictionaryRepository;

    /**
     * Keyed by deployment id; entries expire five minutes after their last access. Guava runs
     * expiry and removal listeners during other cache operations, not on a timer, which is why
     * many methods call cleanUp() so that expired previews and their work directories are
     * released.
     */
    private final Cache<String, PreviewWithWorkdir<?>> previewCache = CacheBuilder
            .newBuilder()
            .expireAfterAccess(5, TimeUnit.MINUTES)
            .removalListener(new PreviewCleaner())
            .build();

    /**
     * Turns the task specification built for a preview into a preview DTO paired with the work
     * directory it belongs to; TaskPreviewBlockBuilder is the implementation used in this class.
     */
    private interface PreviewBuilder<T extends AbstractDto> {
        PreviewWithWorkdir<T> build(String deploymentId, WorkDir workDir, TaskSpecification taskSpecification);
    }

    private static final Logger logger = LoggerFactory.getLogger(DeploymentTaskServiceImpl.class);

    /**
     * Clean-up workdir when evicted from cache or when cache is GC'd.
     */
    private static class PreviewWithWorkdir<T extends AbstractDto> {
        private final T preview;
        private final WorkDir workDir;

        private PreviewWithWorkdir(T preview, WorkDir workDir) {
            this.preview = preview;
            this.workDir = workDir;
        }

        /**
         * Called by PreviewCleaner when the cache drops the entry, so the work directory lives
         * exactly as long as the cached preview.
         */
        void cleanUp() {
            workDir.delete();
        }

        public T getPreview() {
            return preview;
        }

        /**
         * Deletes the work directory again when the object is garbage collected, covering entries
         * that never passed through the removal listener.
         */
        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            workDir.delete();
        }
    }

    /**
     * Wraps the top block of the task specification in a TaskPreviewBlock tagged with the
     * deployment id; the work directory is passed through untouched.
     */
    private static final class TaskPreviewBlockBuilder implements PreviewBuilder<TaskPreviewBlock> {

        @Override
        public PreviewWithWorkdir<TaskPreviewBlock> build(String deploymentId, WorkDir workDir, TaskSpecification taskSpecification) {
            TaskPreviewBlock preview = new TaskPreviewBlock(deploymentId, taskSpecification.getBlock());

            return new PreviewWithWorkdir<>(preview, workDir);
        }

        /**
         * Shows up in the "Generating {}" and "Done generating {}" log lines of getTaskPreview.
         */
        @Override
        public String toString() {
            return "task preview block";
        }
    }

    private static class PreviewCleaner implements RemovalListener<String, PreviewWithWorkdir<?>> {

        /**
         * Runs for every removal cause, whether explicit invalidate, expiry or invalidateAll;
         * entries without a value are skipped because there is no work directory to delete.
         */
        @Override
        public void onRemoval(final RemovalNotification<String, PreviewWithWorkdir<?>> notification) {
            if (notification.getValue() != null) {
                logger.info("Cleaning up Preview [{}] with workDir [{}]", notification.getKey(), notification.getValue().workDir);
                notification.getValue().cleanUp();
            }
        }
    }

    /**
     * On bean shutdown invalidateAll fires the removal listener for each entry, and cleanUp
     * flushes any pending maintenance, so cached work directories are deleted before the service
     * goes away.
     */
    @PreDestroy
    private void cleanCache() {
        previewCache.invalidateAll();
        previewCache.cleanUp();
    }

    /**
     * Both ids must exist, otherwise NotFoundException is thrown instead of returning false. The
     * application part is the last path segment: for Applications/Shop/Cart it is Cart; for an id
     * without a slash lastIndexOf gives -1 and the whole id is used.
     */
    @Override
    public boolean isDeployed(String applicationId, String environmentId) {
        logger.trace("isDeployed {}, {}", applicationId, environmentId);
        checkNotNull(applicationId, "application");
        checkNotNull(environmentId, "environment");
        checkCiExists(applicationId);
        checkCiExists(environmentId);
        // The deployed application id is derived from the environment id and the application's
        // name, in that order.
        return repositoryService.exists(IdGenerator.generateId(environmentId, applicationId.substring(applicationId.lastIndexOf('/') + 1)));
    }

    /**
     * Reads and casts the version and environment, resolves external properties on both, checks
     * the initial-deploy permission on the environment, then lets the generator build the
     * deployment. The leading cleanUp only flushes expired cache entries; nothing is invalidated
     * here.
     */
    @Override
    public Deployment prepareInitial(String versionId, String environmentId) {
        //cleanup the cache
        previewCache.cleanUp();

        logger.trace("prepareInitial {}, {}", versionId, environmentId);
        checkNotNull(versionId, "version");
        checkNotNull(environmentId, "environment");

        final Version version = checkAndCast(repositoryService.read(versionId), Version.class);
        final Environment env = checkAndCast(repositoryService.read(environmentId), Environment.class);
        externalPropertiesResolver.resolveExternalProperties(version, env);
        permissionChecker.checkPermission(DeployitPermissions.DEPLOY_INITIAL(), env);

        return deploymentObjectGenerator.forInitial(version, env);
    }

    /**
     * The environment comes from the existing deployed application, so the upgrade permission is
     * checked before the new version is even read.
     */
    @Override
    public Deployment prepareUpdate(String versionId, String deployedApplicationId) {
        //cleanup the cache
        previewCache.cleanUp();

        logger.trace("prepareUpgrade {}, {}", versionId, deployedApplicationId);
        checkNotNull(versionId, "version");
        checkNotNull(deployedApplicationId, "deployedApplication");

        final DeployedApplication deployedApplication = checkAndCast(repositoryService.read(deployedApplicationId),
                DeployedApplication.class);

        final Environment env = deployedApplication.getEnvironment();
        permissionChecker.checkPermission(DeployitPermissions.DEPLOY_UPGRADE(), env);
        final Version newVersion = checkAndCast(repositoryService.read(versionId), Version.class);

        // External properties are resolved against the current deployed application as well as the
        // new version and environment.
        externalPropertiesResolver.resolveExternalProperties(deployedApplication, newVersion, env);

        return deploymentObjectGenerator.forUpdate(deployedApplication, newVersion, env);
    }

    /**
     * Fills in deployeds for deployable and container combinations that are not yet covered,
     * recursing into every required deployment. The existing deployeds are passed to the service,
     * then the list is cleared and refilled with only what that call returned.
     */
    @Override
    public Deployment prepareAutoDeployeds(Deployment deployment) {
        //cleanup the cache
        previewCache.cleanUp();

        logger.trace("updateDeployeds {}", deployment);

        final DeployedApplication deployedApplication = preGenerateCheck(deployment);

        final Version version = deployedApplication.getVersion();
        final Environment environment = deployedApplication.getEnvironment();

        // scan for missing or invalid deployedApplication placeholders
        deployedService.scanMissingPlaceholders(deployedApplication, environment);
        // getDeployeds also rejects the deployment unless every item is a Deployed or
        // EmbeddedDeployed; only the Deployed ones are handed over, along with an empty map.
        final List<Deployed> additionalDeployeds = deployedService.createDeployedsForNonExistingCombinations(deployment,
                version, environment, getDeployeds(deployment), new HashMap<>());

        // Permissions for the deployment and all its grouped required deployments are checked once
        // here, before the recursion below repeats the same work per child.
        permissionChecker.checkPermission(deployment, deployment.getGroupedRequiredDeployments());

        // Keeps the group structure: each inner list is mapped element by element, so a grouping
        // of [[a, b], [c]] comes back as [[a', b'], [c']].
        final List<List<Deployment>> updatedRequiredDeployments = deployment.getGroupedRequiredDeployments().stream()
                .map((deploymentGroup) -> deploymentGroup.stream().map(d -> this.prepareAutoDeployeds(d)).collect(
                        Collectors.toList()))
                .collect(Collectors.toList());

        deployment.setGroupedRequiredDeployments(updatedRequiredDeployments);
        deployment.getDeployeds().clear();
        deployment.getResolvedPlaceholders().addAll(deployedApplication.get$ResolvedPlaceholders());
        deployment.addAll(DeploymentWriter.convertDeployeds(additionalDeployeds));

        return deployment;
    }

    /**
     * Order matters: input checks (null, permissions, duplicate ids), validation, which replaces
     * the deployed lists and may throw, preview invalidation, placeholder generation, then the
     * task specification with its flag false (previews pass true). The returned id identifies a
     * registered task that is not yet running.
     */
    @Override
    public String createTask(Deployment deployment) {

        checkDeploymentInput(deployment);

        if (isNotValidDeploymentWithValidator(deployment)) {
            throw new InvalidDeploymentException(deployment);
        }

        // Make sure Steps preview is invalidated when the task is created.
        invalidatePreview(deployment);

        logger.trace("Creating task for {}", deployment);

        warnAboutUsingDeprecatedCI(deployment);
        // Resolved placeholders are generated only after validation has passed, immediately before
        // the specification is built from the deployment.
        ResolvedPlaceholderGenerator.generateAndAdd(deployment);

        TaskSpecification deploymentTask = taskSpecificationService.createDeploymentTask(deployment, false);
        // Registering does not start the task; startDeploymentTask enqueues it later under the
        // same id.
        String taskId = engine.get().register(deploymentTask);

        logger.debug("Registered {} task {} for Deployed Application {}", deployment.getDeploymentType(),
                taskId, deployment.getDeployedApplication().getId());
        EventBusHolder.publish(new TaskCreatedEvent(taskId, deployment.getDeploymentType().toString(),
                deployment.getDeployedApplication().getId()));
        // Runs after the creation event, so listeners already know the task id when property
        // changes are reported.
        notifyChangesInDeployeds(taskId, deployment);

        return taskId;
    }

    /**
     * For each deployed currently stored on the deployed application, regenerates a deployed for
     * the same deployable, container and type and keeps only generated items whose id matches the
     * stored one. These are passed, together with the deployment's new deployeds, to the change
     * handler for this task.
     */
    private void notifyChangesInDeployeds(String taskId, Deployment deployment) {
        // Version and environment are read by property name from the deployed application held in
        // the deployment.
        final Version version = deployment.getDeployedApplication().getProperty("version");
        final Environment environment = deployment.getDeployedApplication().getProperty("environment");

        List<Deployed> existingDeployeds = ((DeployedApplication) deployment.getDeployedApplication()).getDeployeds()
                .stream()
                .flatMap((deployed) -> deployedService
                                .createSelectedDeployed(deployment, deployed.getDeployable(), deployed.getContainer(),
                                        deployed.getType(), version, environment)
                                .getDeployeds()
                                .stream()
                                .filter(existingDeployed -> existingDeployed.getId().equals(deployed.getId()))
                )
                .collect(Collectors.toList());

        DeployedChangeEventHandler
                .notifyDeployedPropertiesChange(taskId, deployment.getDeployeds(),
                        DeploymentWriter.convertDeployeds(existingDeployeds));
    }

    /**
     * The caller's ownership of the task is checked first; only then is the task queued and the
     * started event published.
     */
    public void startDeploymentTask(String taskId) {
        checkOwnership(taskId);
        taskQueueService.enqueueTask(taskId);
        EventBusHolder.publish(new TaskStartedEvent(taskId));
    }

    /**
     * Reads the deployed application with the depth argument 2, checks the undeploy permission on
     * its environment, builds an undeployment and lets the task specification service apply its
     * deployment groups.
     */
    @Override
    public Deployment prepareUndeploy(String deployedApplicationId) {
        //cleanup the cache
        previewCache.cleanUp();

        logger.trace("prepareUndeployApplication {}", deployedApplicationId);
        checkNotNull(deployedApplicationId, "deployedApplication");
        final DeployedApplication deployedApplication = checkAndCast(
                repositoryService.read(deployedApplicationId, 2),
                DeployedApplication.class);
        checkPermission(DeployitPermissions.UNDEPLOY(), deployedApplication.getEnvironment().getId());
        Deployment unDeployment =
                DeploymentWriter.createDeployment(deployedApplication, Deployment.DeploymentType.UNDEPLOYMENT);

        taskSpecificationService.applyUnDeploymentGroups(deployedApplication, unDeployment);

        return unDeployment;
    }

    /**
     * At least one deployable id is required. The pool of allowed deployables is the deployment's
     * own version plus the versions of its required deployments; each required deployment also
     * passes preGenerateCheck, which drops its cached preview.
     */
    @Override
    public Deployment generateSelectedDeployeds(final SelectedDeployment selectedDeployment) {

        //cleanup the cache
        previewCache.cleanUp();

        final List<String> deployableIds = selectedDeployment.getSelectedDeployableIds();
        checkArgument(!deployableIds.isEmpty(), "Should select at least one deployable to generate a deployed");
        final Deployment deployment = selectedDeployment.getDeployment();

        logger.trace("generateSelectedDeployeds {}, {}", deployableIds, deployment);

        final DeployedApplication deployedApplication = preGenerateCheck(deployment);

        final Version version = deployedApplication.getVersion();
        logger.debug("Generating deployeds from package [{}]", version);
        // The set starts with the own version's deployables and adds those of required versions;
        // equal items collapse into one.
        final Set<Deployable> allDeployables = deployment.getRequiredDeployments().stream()
                .map(this::preGenerateCheck)
                .map(DeployedApplication::getVersion)
                .flatMap(requiredVersion -> requiredVersion.getDeployables().stream())
                .collect(Collectors.toCollection(() -> new HashSet<>(version.getDeployables())));
        // Maps.uniqueIndex throws IllegalArgumentException if two distinct deployables in the pool
        // share an id.
        final Map<String, Deployable> deployables = Maps.uniqueIndex(allDeployables, ConfigurationItem::getId);

        // The check runs per id in selection order and stops at the first id outside the pool; the
        // resulting list keeps the caller's order.
        final List<ConfigurationItem> deployableCIs = deployableIds
                .stream()
                .peek(deployableId -> checkArgument(deployables.containsKey(deployableId),
                        "All sources should be from same package or its dependencies."))
                .map(deployables::get)
                .collect(Collectors.toList());

        final Environment environment = deployedApplication.getEnvironment();

        deployedService.scanMissingPlaceholders(deployedApplication, environment);
        GeneratedDeployeds selectedDeployeds =
                deployedService.generateSelectedDeployeds(deployment, deployableCIs, version, environment);
        deployment.addAll(DeploymentWriter.convertDeployeds(selectedDeployeds.getDeployeds()));

        return deployment;
    }

    /**
     * The deployable is searched in the own and required versions, the container among the
     * environment's members; Iterables.find throws NoSuchElementException when no id matches. The
     * null checks on the ids run only after the deployment check and preview invalidation.
     */
    @Override
    public Deployment generateSingleDeployed(String deployableId, String containerId, Type deployedType,
                                             Deployment deployment) {
        //cleanup the cache
        previewCache.cleanUp();

        logger.debug("Creating explicit deployed for [{}] and [{}]", deployableId, containerId);

        final DeployedApplication deployedApplication = preGenerateCheck(deployment);
        final Version version = deployedApplication.getVersion();
        final Environment environment = deployedApplication.getEnvironment();

        checkNotNull(deployableId, "deployable");
        checkNotNull(containerId, "container");
        final Deployable deployable = checkAndCast((ConfigurationItem) Iterables.find(collectDeployables(deployment),
                candidate -> candidate.getId().equals(deployableId)), Deployable.class);
        final Container container = checkAndCast((ConfigurationItem) Iterables.find(environment.getMembers(),
                candidate -> candidate.getId().equals(containerId)), Container.class);

        GeneratedDeployeds selectedDeployed = deployedService.createSelectedDeployed(deployment, deployable, container,
                deployedType, version, environment);
        deployment.addAll(DeploymentWriter.convertDeployeds(selectedDeployed.getDeployeds()));

        return deployment;
    }

    /**
     * The preview is invalidated before reading, so each call rebuilds it. Failures inside the
     * try, including validation errors raised by the loader and wrapped by the cache, become a
     * DeployitException naming the deployment; failures of checkDeploymentInput are thrown
     * unwrapped.
     */
    @Override
    public TaskPreviewBlock taskPreviewBlock(final Deployment deployment) {
        checkDeploymentInput(deployment);
        try {

            // Make sure Steps preview is invalidated when requested by the client.
            invalidatePreview(deployment);

            // The request's work directory is handed to the cache entry and deleted when that
            // entry is removed.
            PreviewWithWorkdir<TaskPreviewBlock> preview = getTaskPreview(deployment, WorkdirHolder.get(), new TaskPreviewBlockBuilder());
            return preview.getPreview();
        } catch (Exception e) {
            throw new DeployitException(e, "Error getting task preview for deployment [%s]", deployment.getId());
        }
    }

    /**
     * blockId is parsed into a block path whose first element is dropped before the lookup in the
     * top block. stepNr is one-based: stepNr 3 selects index 2, and 0 or a value above the step
     * count fails. Callers with the preview-step permission get the step wrapped in a
     * PreviewStepAdapter; others get the raw step state.
     */
    @Override
    public StepState taskPreviewBlock(final Deployment deployment, String blockId, int stepNr) {
        checkDeploymentInput(deployment);
        try {

            // Make sure Steps preview is invalidated when requested by the client.
            invalidatePreview(deployment);

            PreviewWithWorkdir<TaskPreviewBlock> preview = getTaskPreview(deployment, WorkdirHolder.get(), new TaskPreviewBlockBuilder());

            Block topBlock = (Block) preview.getPreview().getBlock();
            // An unknown path yields null, which fails the instanceof test below and ends in the
            // composite-block error.
            BlockState child = topBlock.getBlock(BlockPath.apply(blockId).tail()).getOrElse(null);
            if (child instanceof StepBlock) {
                List<StepState> steps = ((StepBlock) child).getSteps();
                checkArgument(stepNr > 0 && stepNr <= steps.size(), "Not a valid step number [%s]", stepNr);

                StepState stepState = steps.get(stepNr - 1);
                if (!hasPermission(DeployitPermissions.TASK_PREVIEWSTEP())) {
                    return stepState;
                }
                return new PreviewStepAdapter((TaskStep) stepState);
            } else {
                // Thrown inside the try, so it reaches the caller wrapped once more in the generic
                // preview error.
                throw new DeployitException("Block [%s] is a composite block so it has no steps", blockId);
            }
        } catch (Exception e) {
            throw new DeployitException(e, "Error getting task preview for deployment [%s]", deployment.getId());
        }
    }

    /**
     * Looks the task up in the engine by id and returns whatever the rollback service returns for
     * it.
     */
    @Override
    public String rollback(String taskid) {
        Task task = this.engine.get().retrieveTask(taskid);

        return this.rollbackService.rollback(task);
    }

    /**
     * The repository takes the arguments in a different order: environment, application,
     * container, then version.
     */
    @Override
    public Map<String, String> effectiveDictionary(String environment, String applicationVersion, String application,
                                                   String container) {
        return dictionaryRepository.getDictionariesForEnv(environment, application, container, applicationVersion);
    }

    /**
     * Besides the null check, drops any cached preview for this deployment, since the callers are
     * about to change its deployeds.
     */
    private DeployedApplication preGenerateCheck(Deployment deployment) {
        checkNotNull(deployment, "deployment");
        invalidatePreview(deployment);

        return (DeployedApplication) deployment.getDeployedApplication();
    }

    /**
     * A deployment without an id can have no cache entry, so only the pending cache maintenance is
     * run.
     */
    private void invalidatePreview(final Deployment deployment) {
        previewCache.cleanUp();

        if (deployment.getId() != null) {
            previewCache.invalidate(deployment.getId());
        }
    }

    /**
     * Own deployables come first, then those of each required deployment; duplicates are not
     * removed.
     */
    private List<Deployable> collectDeployables(final Deployment deployment) {
        final Stream<Deployable> dependantDeployables = deployment.getRequiredDeployments()
                .stream()
                .flatMap(requiredDeployment -> ((DeployedApplication) requiredDeployment.getDeployedApplication()).getVersion().getDeployables()
                        .stream());

        return Stream.concat(
                ((DeployedApplication) deployment.getDeployedApplication()).getVersion().getDeployables().stream(),
                dependantDeployables
        ).collect(Collectors.toList());
    }

    /**
     * Returns the same deployment object, now carrying the validated deployed lists and any
     * validation messages, or throws InvalidDeploymentException when something failed.
     */
    @Override
    public Deployment validate(final Deployment deployment) {
        //cleanup the cache
        previewCache.cleanUp();
        invalidatePreview(deployment);

        if (isNotValidDeploymentWithValidator(deployment)) {
            throw new InvalidDeploymentException(deployment);
        }

        return deployment;
    }

    /**
     * The deployment must have an id because it is the cache key. The loader runs only on a cache
     * miss; since callers invalidate first, it normally runs on every request. It refuses to build
     * when the deployed application has messages, strips invalid deployeds and builds the
     * specification in preview mode.
     */
    private <T extends AbstractDto> PreviewWithWorkdir<T> getTaskPreview(final Deployment deployment, final WorkDir workDir, final PreviewBuilder<T> builder)
            throws ExecutionException {

        String id = deployment.getId();
        Checks.checkArgument(id != null, "Old-style client detected, deployment does not have an 'id' set. Please upgrade your client.");

        Callable<? extends PreviewWithWorkdir<?>> previewLoader = () -> {
            logger.info("Generating {} for deployment [{}]", builder, deployment.getId());
            final ConfigurationItem configurationItem = validateDeployedApplication(deployment.getDeployedApplication());
            if (!configurationItem.get$validationMessages().isEmpty()) {
                throw new InvalidDeploymentException("The DeployedApplication contained validation errors, not generating a steps view.");
            }

            // Removes items from the caller's deployment itself, so after a preview it may hold
            // fewer deployeds than before.
            filterDeployedsWithValidationErrors(deployment);

            TaskSpecification taskSpecification = taskSpecificationService.createDeploymentTask(deployment, true);
            logger.info("Done generating {} for deployment [{}]", builder, deployment.getId());
            return builder.build(deployment.getId(), workDir, taskSpecification);
        };

        // The cache holds previews of any DTO type under one key space; the cast relies on the
        // entry for this id having been built by the same builder type, which holds while
        // TaskPreviewBlockBuilder is the only one used.
        @SuppressWarnings("unchecked") PreviewWithWorkdir<T> possiblyCached = (PreviewWithWorkdir<T>) previewCache.get(id, previewLoader);
        return possiblyCached;
    }

    /**
     * Removes all deployeds that have validation errors from the deployment, so that the steps view can still be
     * generated for the remaining ones.
     *
     * @param deployment to be filtered
     */
    private void filterDeployedsWithValidationErrors(final Deployment deployment) {
        // Iterates over a copy because removing from the list being looped over would throw
        // ConcurrentModificationException.
        for (ConfigurationItem configurationItem : Lists.newArrayList(deployment.getDeployeds())) {
            if (!validator.validate(configurationItem).isEmpty()) {
                logger.debug("ConfigurationItem [{} ({})] contained validation errors, not taking it into account for steps view.", configurationItem.getId(),
                        configurationItem.getType());
                deployment.getDeployeds().remove(configurationItem);
            }
        }
    }

    private void warnAboutUsingDeprecatedCI(Deployment deployment) {
        DeployedApplication deployedApplication = (DeployedApplication) deployment.getDeployedApplication();
        // Matches only when the version's type equals CompositePackage exactly; the warning does
        // not stop the deployment.
        if (Type.valueOf(CompositePackage.class).equals(deployedApplication.getVersion().getType())) {
            Deprecations.deprecated("Deprecation warning: You are deploying a udm.CompositePackage [{}]. Please use application dependencies instead. Refer to the upgrade manual for more information.", deployedApplication.getVersion().getId());
        }
    }

    /**
     * Runs the null check, then the permission check across the grouped required deployments, then
     * the duplicate-id check.
     */
    private void checkDeploymentInput(final Deployment deployment) {
        // Deployment should not be null.
        checkNotNull(deployment, "deployment");
        permissionChecker.checkPermission(deployment, deployment.getGroupedRequiredDeployments());

        checkDeployedDuplicates(deployment);
    }

    /**
     * Checks for deployable already exists conflict between deployment and required deployments
     */
    private void checkDeployedDuplicates(final Deployment deployment) {
        final Iterable<ConfigurationItem> deployeds = FluentIterable
                .from(deployment.getRequiredDeployments())
                .transformAndConcat(Deployment::getDeployeds)
                .append(deployment.getDeployeds());

        Set<String> processed = new HashSet<>();
        for (ConfigurationItem deployed : deployeds) {
            if (!processed.contains(deployed.getId())) {
                processed.add(deployed.getId());
            } else {
                throw new InvalidDeploymentException("You are trying to deploy multiple items with the same id: " +
                        deployed.getId() + " on the same container.");
            }
        }
    }

    /**
     * Fails if any item is neither Deployed nor EmbeddedDeployed, and returns only the Deployed
     * items, so embedded ones are left out of the returned set.
     */
    private static Set<Deployed> getDeployeds(Deployment deployment) {
        Collection<ConfigurationItem> deployedEntities = deployment.getDeployeds();
        FluentIterable<ConfigurationItem> from = FluentIterable.from(deployedEntities);
        checkArgument(from.allMatch(Predicates.or(
                        Predicates.instanceOf(Deployed.class),
                        Predicates.instanceOf(EmbeddedDeployed.class)
                )),
                "The Deployment can only contain Deployed or EmbeddedDeployed configuration items");
        return Sets.newHashSet(from.filter(Deployed.class));
    }

    /**
     * Returns true when anything is invalid. The deployed application is validated and written
     * back; the validator then checks own and required deployeds together, and a failure there
     * only clears the flag. Because of the short-circuiting &&, once the flag is false the
     * remaining deployments are not passed through updateWithValidatedDeployeds, so their lists
     * are not replaced and no uniqueness messages are added.
     */
    private boolean isNotValidDeploymentWithValidator(Deployment deployment) {
        ConfigurationItem deployedApplication = validateDeployedApplication(deployment.getDeployedApplication());
        deployment.setDeployedApplication(deployedApplication);
        final boolean deployedApplicationValid = deployedApplication.get$validationMessages().isEmpty();
        boolean deployedsValid = true;

        try {
            List<ConfigurationItem> cis = newArrayList(deployment.getDeployeds());
            for (Deployment requiredDeployment : deployment.getRequiredDeployments()) {
                cis.addAll(requiredDeployment.getDeployeds());
            }
            validator.validateCis(cis);
        } catch (Validator.ValidationsFailedException ignored) {
            deployedsValid = false;
        }
        deployedsValid = deployedsValid && updateWithValidatedDeployeds(deployment);

        for (Deployment requiredDeployment : deployment.getRequiredDeployments()) {
            deployedsValid = deployedsValid && updateWithValidatedDeployeds(requiredDeployment);
        }

        return !deployedsValid || !deployedApplicationValid;
    }

    /**
     * Replaces the deployment's list with a new one holding the same items in the same order,
     * marking repeated ids.
     */
    private boolean updateWithValidatedDeployeds(final Deployment deployment) {
        final List<ConfigurationItem> validatedDeployeds = newArrayList();
        final boolean deployedsValid = validateDeployeds(deployment.getDeployeds(), validatedDeployeds);
        deployment.setDeployeds(validatedDeployeds);

        return deployedsValid;
    }

    /**
     * Items with a repeated id are still kept but get a message on the "name" property. For ids
     * [a, b, a] the result is [a, b, a], the second a carries the message and the method returns
     * false. The message text reads the container through a cast to EmbeddedDeployedContainer.
     */
    private boolean validateDeployeds(List<ConfigurationItem> deployeds, List<ConfigurationItem> validated) {
        boolean deployedsValid = true;
        final Set<String> ids = Sets.newHashSet();

        for (ConfigurationItem configurationItem : deployeds) {
            if (ids.add(configurationItem.getId())) {
                validated.add(configurationItem);
            } else {
                final ValidationMessage msg = new ValidationMessage(configurationItem.getId(), "name",
                        String.format("The deployed [%s] must have a unique name within the container [%s]",
                                configurationItem, ((EmbeddedDeployedContainer) configurationItem).getContainer())
                );
                configurationItem.get$validationMessages().add(msg);
                validated.add(configurationItem);
                deployedsValid = false;
            }
        }

        return deployedsValid;
    }

    /**
     * Validates with an empty list as second argument and drops messages on the "deployeds"
     * property, which is checked separately; the rest are appended to the item's own messages and
     * the same object is returned.
     */
    private ConfigurationItem validateDeployedApplication(ConfigurationItem deployedApplicationEntity) {
        List<ValidationMessage> messages = this.validator.validate(deployedApplicationEntity, Collections.emptyList());

        Iterable<ValidationMessage> filteredMessages = Iterables.filter(messages, message -> !"deployeds".equals(message.getPropertyName()));

        if (Iterables.size(filteredMessages) > 0) {
            deployedApplicationEntity.get$validationMessages().addAll(Lists.newArrayList(filteredMessages));
        }
        return deployedApplicationEntity;
    }

    /**
     * Turns a missing repository entry into NotFoundException carrying the id.
     */
    private void checkCiExists(final String ciId) {
        if (!repositoryService.exists(ciId)) {
            throw new NotFoundException("Repository entity [%s] not found", ciId);
        }
    }
}
