/*
 * Holds the task id, owner and discovered configuration items given to the constructor and exposes
 * them through getters only; the item list is the same reference the caller passed, not a copy.
 */
package com.torrotro.deployit.service.discovery;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;

public class DiscoveryResult {
    private String taskId;
	private String owner;
    private List<ConfigurationItem> items;

    public DiscoveryResult(String taskId, String owner, List<ConfigurationItem> items) {
        this.taskId = taskId;
		this.owner = owner;
		this.items = items;
        
    }

    public String getTaskId() {
        return taskId;
    }

    public String getOwner() {
    	return owner;
	}

    public List<ConfigurationItem> getItems() {
        return items;
    }
}
