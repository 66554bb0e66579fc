/*
 * Holds the string keys used in a task's metadata map, along with static helpers that read or
 * write that map on several task types: archived tasks, task specifications, task states and tasks
 * with steps. Each helper only delegates to the task's getMetadata() map. Writing a key therefore
 * replaces any value already stored under it.
 */
package com.torrotro.deployit.task;

import com.torrotro.deployit.engine.api.execution.TaskState;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;
import com.torrotro.deployit.engine.tasker.TaskSpecification;
import com.torrotro.deployit.task.archive.ArchivedTask;

public final class TaskMetadata {
    /**
     * These exact strings are the keys in the metadata map, so renaming one changes which stored
     * entries lookups find.
     */
    public static final String APPLICATION = "application";
    public static final String VERSION = "version";
    public static final String ENVIRONMENT = "environment";
    public static final String ENVIRONMENT_ID = "environment_id";
    public static final String TASK_TYPE = "taskType";
    public static final String TASK_NAME = "taskName";
    public static final String CLOUD_ENVIRONMENT_ID = "cloudEnvironmentId";
    public static final String CLOUD_ENVIRONMENT_TEMPLATE_ID = "cloudEnvironmentTemplateId";
    public static final String CLOUD_OPERATION = "cloudOperation";
    public static final String ROLLBACK_TASK = "rollbackTask";

    /**
     * The private constructor blocks instantiation, because the class only offers constants and
     * static methods.
     */
    private TaskMetadata() {
    }

    public static void putMetadata(ArchivedTask task, String property, String value) {
        task.getMetadata().put(property, value);
    }

    public static void putMetadata(TaskSpecification task, String property, String value) {
        task.getMetadata().put(property, value);
    }

    public static String getMetadata(TaskWithSteps task, String property) {
        return task.getMetadata().get(property);
    }

    public static String getMetadata(TaskState task, String property) {
        return task.getMetadata().get(property);
    }

    public static String getMetadata(TaskSpecification task, String property) {
        return task.getMetadata().get(property);
    }

    /**
     * Reports whether the key is present at all, which a get call alone cannot tell apart from a
     * key stored without a value.
     */
    public static boolean metadataContainsKey(TaskWithSteps task, String property) {
        return task.getMetadata().containsKey(property);
    }

}
