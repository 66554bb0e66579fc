/*
 * On cancellation of a task, partially commits to the repository only the changes whose
 * checkpoints were reached during execution. The constructor takes a shallow clone of the starting
 * application: for CREATE it is the new application with its deployeds cleared, otherwise it is
 * the previous application. Each time a step reaches a final state, the checkpoints whose step
 * equals that step's implementation are recorded in checkpointed, keeping one entry per delta.
 * When the task moves from STOPPED to CANCELLED, the recorded checkpoints are applied to the clone
 * and to a ChangeSet, and the ChangeSet is executed against the repository service.
 */
package com.torrotro.deployit.service.deployment;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.torrotro.deployit.deployment.planner.Plan.Checkpoint;
import com.torrotro.deployit.engine.spi.execution.ExecutionStateListener;
import com.torrotro.deployit.engine.spi.execution.StepExecutionStateEvent;
import com.torrotro.deployit.engine.spi.execution.TaskExecutionStateEvent;
import com.torrotro.deployit.engine.spi.execution.Transitions;
import com.torrotro.deployit.engine.tasker.TaskStep;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.repository.ChangeSet;
import com.torrotro.deployit.repository.ConfigurationItemCloner;
import com.torrotro.deployit.repository.RepositoryServiceHolder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.collect.Iterables.filter;
import static com.google.common.collect.Iterables.tryFind;
import static com.torrotro.deployit.engine.api.execution.TaskExecutionState.CANCELLED;
import static com.torrotro.deployit.engine.api.execution.TaskExecutionState.STOPPED;
import static com.torrotro.deployit.plugin.api.deployment.specification.Operation.CREATE;
import static com.torrotro.deployit.plugin.api.deployment.specification.Operation.DESTROY;
import static com.torrotro.deployit.plugin.api.deployment.specification.Operation.MODIFY;

/**
 * A trigger that uses the updated checkpoints in the plan during plan execution to make a partial commit to the repository.
 * This listener is used to update the DeployedApplication registered in the repository to only include the deployables that were
 * successfully distributed.
 */
public class PartialCommitTrigger implements ExecutionStateListener {

    private DeltaSpecification specification;

    /**
     * Clone that doPartialCommit edits in place to reflect only the changes that were reached.
     */
    private DeployedApplication inprogressDeployedApplication;

    private List<Checkpoint> checkpoints;

    /**
     * Checkpoints reached so far; makeCheckpoint keeps at most one entry per delta, the latest
     * one.
     */
    private List<Checkpoint> checkpointed = Lists.newArrayList();


    /**
     * Starting from an empty clone for CREATE means only checkpointed creates end up in it; for
     * other operations, deployeds without a reached checkpoint remain as they were in the previous
     * application.
     */
    public PartialCommitTrigger(DeltaSpecification specification, List<Checkpoint> checkpoints) {
        this.specification = specification;
        if (specification.getOperation() == CREATE) {
            inprogressDeployedApplication = (DeployedApplication) ConfigurationItemCloner.cloneShallow(specification.getDeployedApplication());
            inprogressDeployedApplication.getDeployeds().clear();
        } else {
            inprogressDeployedApplication = (DeployedApplication) ConfigurationItemCloner.cloneShallow(specification.getPreviousDeployedApplication());
        }
        this.checkpoints = checkpoints;
    }

    @Override
    public void stepStateChanged(StepExecutionStateEvent event) {
        final TaskStep step = (TaskStep) event.step();
        // Only final step states count; intermediate transitions return here without recording
        // anything.
        if (!step.getState().isFinal()) {
            return;
        }

        Iterable<Checkpoint> matchingCheckpoints = filter(checkpoints, new Predicate<Checkpoint>() {
            @Override
            public boolean apply(Checkpoint input) {
                // Matches by equals on the step's implementation, so one finished step can record
                // several checkpoints.
                return input.getStep().equals(step.getImplementation());
            }
        });
        for (Checkpoint checkpoint : matchingCheckpoints) {
            makeCheckpoint(checkpoint);
        }
    }

    /**
     * A checkpoint for a delta already recorded replaces the old entry. Deltas that are not MODIFY
     * simply get the new checkpoint added after the old one is removed.
     */
    private void makeCheckpoint(final Checkpoint checkpoint) {
        logger.debug("Checkpointing...");
        Optional<Checkpoint> optionalCheckpoint = tryFind(checkpointed, new Predicate<Checkpoint>() {
            @Override
            public boolean apply(Checkpoint input) {
                return input.getDelta().equals(checkpoint.getDelta());
            }
        });
        boolean added = false;
        if (optionalCheckpoint.isPresent()) {
            Checkpoint foundCheckpoint = optionalCheckpoint.get();
            checkpointed.remove(foundCheckpoint);
            if (foundCheckpoint.getDelta().getOperation() == MODIFY) {
                added = doModifyCheckpoint(foundCheckpoint, checkpoint);
            }
        }
        if (!added) {
            checkpointed.add(checkpoint);
        }
    }

    private boolean doModifyCheckpoint(Checkpoint foundCheckpoint, Checkpoint checkpoint) {
        // Covers a MODIFY delta split into a DESTROY checkpoint followed by a CREATE one. The
        // stored entry is rebuilt from the delta and step alone instead of reusing the incoming
        // checkpoint; any other pairing returns false, so the caller adds the incoming checkpoint
        // as is.
        if (foundCheckpoint.getOperation() == DESTROY && checkpoint.getOperation() == CREATE) {
            checkpointed.add(new Checkpoint(checkpoint.getDelta(), checkpoint.getStep()));
            return true;
        }
        return false;
    }

    @Override
    public void taskStateChanged(TaskExecutionStateEvent event) {
        // Only the STOPPED to CANCELLED transition commits; other task transitions are ignored by
        // this listener.
        if (Transitions.checkTransition(event, STOPPED, CANCELLED)) {
            doPartialCommit();
        }
    }

    private void doPartialCommit() {

        // Other operations go on even with no checkpoints, so the clone of the previous
        // application is still written, or deleted if it holds no deployeds.
        if (specification.getOperation() == CREATE && checkpointed.isEmpty()) {
            // Initial deployment with nothing deployed yet: nothing to commit.
            return;
        }
        ChangeSet cs = new ChangeSet();
        for (Checkpoint checkpoint : checkpointed) {
            Deployed<?, ?> deployed = checkpoint.getDelta().getDeployed();
            Deployed<?, ?> previousDeployed = checkpoint.getDelta().getPrevious();
            // Switches on the checkpoint's own operation, not on the delta's. MODIFY and NOOP swap
            // the previous deployed for the new one in the clone.
            switch (checkpoint.getOperation()) {
                case CREATE:
                    inprogressDeployedApplication.addDeployed(deployed);
                    cs.createOrUpdate(deployed);
                    break;
                case MODIFY:
                case NOOP:
                    inprogressDeployedApplication.getDeployeds().remove(previousDeployed);
                    inprogressDeployedApplication.addDeployed(deployed);
                    cs.createOrUpdate(deployed);
                    break;
                case DESTROY:
                    inprogressDeployedApplication.getDeployeds().remove(previousDeployed);
                    cs.delete(previousDeployed);
                    break;
                default:
                    break;
            }
        }
        // With no deployeds left, the application itself is deleted. For example, undeploying an
        // application with two deployeds where both DESTROY checkpoints were reached leaves the
        // clone empty.
        if (inprogressDeployedApplication.getDeployeds().isEmpty()) {
            cs.delete(inprogressDeployedApplication);
        } else {
            cs.createOrUpdate(inprogressDeployedApplication);
        }

        RepositoryServiceHolder.getRepositoryService().execute(cs);

    }

    DeltaSpecification getSpecification() {
        return specification;
    }

    DeployedApplication getInprogressDeployedApplication() {
        return inprogressDeployedApplication;
    }

    private static final Logger logger = LoggerFactory.getLogger(PartialCommitTrigger.class);

}
