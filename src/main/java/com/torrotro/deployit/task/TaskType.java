/*
 * Lists the kinds of task, such as initial, upgrade, undeploy, rollback, inspection and control.
 */
package com.torrotro.deployit.task;

public enum TaskType {
    INITIAL, UPGRADE, UNDEPLOY, ROLLBACK, INSPECTION, CONTROL
}
