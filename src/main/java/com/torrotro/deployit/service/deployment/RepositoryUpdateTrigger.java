/*
 * Keeps the repository in step with a whole task run. Each time, the change set is rebuilt from
 * the specification by ChangeSetBuilder. It is checked for referential integrity when the task
 * goes from QUEUED to EXECUTING and written to the repository when the task goes from EXECUTING to
 * EXECUTED.
 */
package com.torrotro.deployit.service.deployment;

import com.torrotro.deployit.engine.spi.execution.ExecutionStateListener;
import com.torrotro.deployit.engine.spi.execution.StepExecutionStateEvent;
import com.torrotro.deployit.engine.spi.execution.TaskExecutionStateEvent;
import com.torrotro.deployit.engine.spi.execution.Transitions;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.repository.ChangeSet;
import com.torrotro.deployit.repository.RepositoryServiceHolder;

import static com.torrotro.deployit.engine.api.execution.TaskExecutionState.EXECUTED;
import static com.torrotro.deployit.engine.api.execution.TaskExecutionState.EXECUTING;
import static com.torrotro.deployit.engine.api.execution.TaskExecutionState.QUEUED;

public class RepositoryUpdateTrigger implements ExecutionStateListener {

    private DeltaSpecification specification;

    public RepositoryUpdateTrigger(DeltaSpecification specification) {
        this.specification = specification;
    }

    /**
     * Not used
     */
    @Override
    public void stepStateChanged(StepExecutionStateEvent event) {
    }

    /**
     * Write deployeds to the repository upon execution of tasks
     */
    @Override
    public void taskStateChanged(TaskExecutionStateEvent event) {
        // Any other transition, such as stopping or cancelling, does nothing here; cancellation is
        // handled by PartialCommitTrigger's STOPPED to CANCELLED check.
        if (Transitions.checkTransition(event, QUEUED, EXECUTING)) {
            checkReferentialIntegrity(ChangeSetBuilder.determineChanges(specification));
        } else if (Transitions.checkTransition(event, EXECUTING, EXECUTED)) {
            persist(ChangeSetBuilder.determineChanges(specification));
        }
    }

    private void persist(ChangeSet changeSet) {
        RepositoryServiceHolder.getRepositoryService().execute(changeSet);
    }

    private void checkReferentialIntegrity(ChangeSet changeSet) {
        RepositoryServiceHolder.getRepositoryService().checkReferentialIntegrity(changeSet);
    }
}
