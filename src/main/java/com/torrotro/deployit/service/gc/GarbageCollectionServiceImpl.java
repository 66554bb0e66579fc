/*
 * Starts a garbage-collection task in the Engine unless one is already running.
 * runGarbageCollector claims the GarbageCollectionSemaphore slot, builds a one-step task owned by
 * the current authenticated user and attaches a GarbageCollectionSemaphore listener built with the
 * Registry. It then registers, adjusts and executes the task.
 */
package com.torrotro.deployit.service.gc;

import com.google.common.collect.Lists;
import com.torrotro.deployit.engine.tasker.Engine;
import com.torrotro.deployit.engine.tasker.Registry;
import com.torrotro.deployit.engine.tasker.TaskSpecification;
import com.torrotro.deployit.engine.tasker.TaskStep;
import com.torrotro.deployit.security.Permissions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The service for scheduling a garbage collection in the engine.
 */
@Component
public class GarbageCollectionServiceImpl implements GarbageCollectionService {
    private Engine engine;
    private Registry registry;

    @Autowired
    public GarbageCollectionServiceImpl(Engine engine, Registry registry) {
        this.engine = engine;
        this.registry = registry;
    }

    @Override
    public void runGarbageCollector() {
        // When the slot is already claimed, the call only logs a warning and returns, so it starts
        // no second task.
        if (!GarbageCollectionSemaphore.claimProcessSlot()) {
            logger.warn("Not starting new garbage collector since garbage collection already in progress");
            return;
        }
        DefaultGarbageCollectionStep garbageCollectionStep = new DefaultGarbageCollectionStep();
        TaskSpecification spec = new TaskSpecification("Garbage collection", Permissions.getAuthentication().getName(), Lists.newArrayList(new TaskStep(garbageCollectionStep)), null, false);
        spec.getListeners().add(new GarbageCollectionSemaphore(registry));

        // Register and execute are separate calls so the task context can be edited in between,
        // and the attribute must be removed before execute starts the task.
        String id = engine.register(spec);
        // we unset the archive trigger so the task does not archive itself
        engine.retrieve(id).getContext().unsetAttribute("com.torrotro.deployit.engine.tasker.ArchiveTaskTrigger");

        engine.execute(id);
    }

    private static final Logger logger = LoggerFactory.getLogger(GarbageCollectionServiceImpl.class);
}
