/*
 * Turns a STOPPED or EXECUTED deployment task into the specification of a new task that undoes it.
 * rollback takes the work-dir cleaner and partial-commit triggers from the task's context and
 * archives or cancels the task through the Engine. It then picks the application state to restore
 * from the partial commit's delta and the task's new state. createRollbackSpecification asks
 * DeploymentService for the reverse delta and wraps it in a task spec that reuses the old work
 * dirs.
 */
package com.torrotro.deployit.service.deployment;

import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.tasker.Engine;
import com.torrotro.deployit.engine.tasker.Task;
import com.torrotro.deployit.engine.tasker.TaskExecutionContext;
import com.torrotro.deployit.engine.tasker.TaskSpecification;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.repository.RepositoryServiceHolder;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.task.TaskMetadata;
import com.torrotro.deployit.task.TaskType;
import com.torrotro.deployit.task.WorkdirCleanerTrigger;
import com.torrotro.overthere.local.LocalFile;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RollbackService {

    @Autowired
    public RollbackService(Engine engine, DeploymentService deploymentService) {
        this.engine = engine;
        this.deploymentService = deploymentService;
    }

    public TaskSpecification rollback(Task task) {
        logger.debug("Going to rollback task {}", task.getId());
        TaskExecutionContext context = task.getContext();

        // The cleaner is removed from the context before the task is archived or cancelled, and
        // its work dirs are passed on to the rollback spec. Both triggers are expected on the
        // context, since each is dereferenced below.
        WorkdirCleanerTrigger workdirCleanerTrigger = getAndUnregisterWorkdirCleaner(context);
        PartialCommitTrigger partialCommitTrigger = getPartialCommitTrigger(context);

        // Must come before findNewDeployedApplication: archive accepts only EXECUTED or STOPPED,
        // while that step accepts only CANCELLED or DONE, so it relies on the state left by the
        // Engine's archive or cancel.
        archive(task);

        DeltaSpecification deltaSpecification = partialCommitTrigger.getSpecification();
        // A DONE task yields the delta's deployed application; a CANCELLED one yields the partly
        // deployed application held by the partial-commit trigger.
        DeployedApplication newDeployedApplication = findNewDeployedApplication(task, deltaSpecification, partialCommitTrigger.getInprogressDeployedApplication());

        TaskSpecification rollbackSpecification = createRollbackSpecification(task, deltaSpecification, newDeployedApplication, workdirCleanerTrigger.getWorkDirs());

        TaskMetadata.putMetadata(rollbackSpecification, "taskType", TaskType.ROLLBACK.name());
        TaskMetadata.putMetadata(rollbackSpecification, "rollbackTask", task.getId());

        return rollbackSpecification;
    }

    private TaskSpecification createRollbackSpecification(Task task, DeltaSpecification deltaSpecification, DeployedApplication newDeployedApplication, List<WorkDir> workDirs) {
        DeployedApplication targetStateForDeployedApplication = deltaSpecification.getPreviousDeployedApplication();
        DeltaSpecification newDeltaSpecification = null;
        // A CREATE is undone by undeploying the new application, and NOOP is rejected. DESTROY and
        // MODIFY restore the previous deployed application, either as a full deployment or as an
        // upgrade from the current one.
        switch (deltaSpecification.getOperation()) {
            case CREATE:
                newDeltaSpecification = deploymentService.prepareUndeployment(newDeployedApplication);
                break;
            case DESTROY:
                // A finished DESTROY left nothing deployed, so the previous application is
                // deployed from scratch. A cancelled one still has the in-progress application,
                // which is upgraded back to the previous state.
                if (task.getState() == TaskExecutionState.DONE) {
                    newDeltaSpecification = deploymentService.prepareInitialDeployment(targetStateForDeployedApplication);
                } else {
                    newDeltaSpecification = deploymentService.prepareUpgradeDeployment(targetStateForDeployedApplication, newDeployedApplication);
                }
                break;
            case MODIFY:
                // If the new application is no longer in the repository, an upgrade has no
                // starting point, so the previous application is deployed in full.
                if (RepositoryServiceHolder.getRepositoryService().exists(newDeployedApplication.getId())) {
                    newDeltaSpecification = deploymentService.prepareUpgradeDeployment(targetStateForDeployedApplication, newDeployedApplication);
                } else {
                    logger.info("The update deployment was rolled back when there were no deployeds left, fully redeploying the previous deployment.");
                    newDeltaSpecification = deploymentService.prepareInitialDeployment(targetStateForDeployedApplication);
                }
                break;
            case NOOP:
                //this should never happen
                throw new IllegalStateException("DeltaSpecification can never have a NOOP operation.");
        }

        // The rollback task gets a WorkDir over the original task's temp work dir, plus the work
        // dirs taken from the removed cleaner trigger.
        return deploymentService.getTaskSpecification(newDeltaSpecification, new WorkDir(LocalFile.valueOf(task.getTempWorkDir())), workDirs.toArray(new WorkDir[workDirs.size()]));
    }

    private WorkdirCleanerTrigger getAndUnregisterWorkdirCleaner(TaskExecutionContext context) {
        String name = WorkdirCleanerTrigger.class.getName();
        WorkdirCleanerTrigger trigger = (WorkdirCleanerTrigger) context.getAttribute(name);
        context.unsetAttribute(name);
        return trigger;
    }

    private PartialCommitTrigger getPartialCommitTrigger(TaskExecutionContext context) {
        String name = PartialCommitTrigger.class.getName();
        return (PartialCommitTrigger) context.getAttribute(name);
    }

    /**
     * Archives an EXECUTED task and cancels a STOPPED one. Any other state aborts the rollback
     * with IllegalStateException, after the cleaner trigger has already been removed from the
     * context.
     */
    private void archive(Task task) {
        if (task.getState() == TaskExecutionState.EXECUTED) {
            engine.archive(task.getId());
        } else if (task.getState() == TaskExecutionState.STOPPED) {
            engine.cancel(task.getId());
        } else {
            throw new IllegalStateException(String.format("Can only rollback a STOPPED or EXECUTED task [%s (%s)]", task.getId(), task.getState()));
        }
    }

    private DeployedApplication findNewDeployedApplication(Task task, DeltaSpecification deltaSpecification, DeployedApplication inprogressDeployedApplication) {
        if (task.getState() == TaskExecutionState.CANCELLED) {
            return inprogressDeployedApplication;
        } else if (task.getState() == TaskExecutionState.DONE) {
            return deltaSpecification.getDeployedApplication();
        } else {
            throw new IllegalStateException(String.format("Task %s should be CANCELLED or DONE now, not [%s].", task.getId(), task.getState()));
        }
    }

    private Engine engine;
    private DeploymentService deploymentService;
    private static final Logger logger = LoggerFactory.getLogger(RollbackService.class);
}
