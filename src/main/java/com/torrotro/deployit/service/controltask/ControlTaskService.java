/*
 * Builds a task specification that runs a named control task on a configuration item. It looks up
 * the control-task method on the item's type descriptor, invokes it with the parameters to get
 * steps, and wraps each step as a TaskStep. It then adds a listener that cleans the given work
 * directory and records task metadata, with extra cloud metadata for destroy on a cloud
 * environment and for instantiate with cloud parameters.
 */
package com.torrotro.deployit.service.controltask;

import com.google.common.collect.Lists;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.deployment.planner.StepAdapter;
import com.torrotro.deployit.engine.tasker.TaskSpecification;
import com.torrotro.deployit.engine.tasker.TaskStep;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.MethodDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Parameters;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.task.TaskType;
import com.torrotro.deployit.task.WorkdirCleanerTrigger;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class ControlTaskService {

	private static final String CLOUD_PARAMS_ENVIRONMENT_ID = "environmentId";

	public TaskSpecification prepareControlTask(ConfigurationItem ci, String controlTaskName, Parameters params, WorkDir workDir) {
		// Get the steps from the (mapped) method for the control task
		MethodDescriptor method = DescriptorRegistry.getDescriptor(ci.getType()).getControlTask(controlTaskName);
		// Fails before anything is invoked when the type has no control task of that name; the
		// message reports the id, type and name.
		Checks.checkArgument(method != null, "ConfigurationItem %s of type %s does not have a control task named %s.", ci.getId(), ci.getType(), controlTaskName );
		// The method must return a list; each element goes through StepAdapter.wrapIfNeeded before
		// it becomes a TaskStep.
		List<?> steps = (List<?>) method.invoke(ci, params);
		List<TaskStep> flowSteps = Lists.newArrayList();
		for (Object step : steps) {
			flowSteps.add(new TaskStep(StepAdapter.wrapIfNeeded(step)));
		}
		
		// The description embeds the control task name and CI id, and the owner is the name of the
		// currently authenticated user.
		TaskSpecification taskSpecification = new TaskSpecification(
				String.format("Control task [%s] for %s", controlTaskName, ci.getId()),
				Permissions.getAuthentication().getName(), flowSteps);
		
		// Set workdir cleaner trigger
		taskSpecification.getListeners().add(new WorkdirCleanerTrigger(workDir));

		// Add task metadata, including cloud metadata if needed
		Map<String, String> metadata = taskSpecification.getMetadata();
		metadata.put("taskType", TaskType.CONTROL.name());
		metadata.put("taskName", controlTaskName);
		// For destroy, the CI is the cloud environment and its template property gives the
		// template id; for instantiate, the CI is the template and the new environment id comes
		// from the parameters.
		if ("destroy".equals(controlTaskName)) {
			if (ci.getType().instanceOf(Type.valueOf("cloud.Environment"))) {
				metadata.put("cloudOperation", controlTaskName);
				metadata.put("cloudEnvironmentId", ci.getId());
				BaseConfigurationItem envTemplate = ci.getProperty("template");
				metadata.put("cloudEnvironmentTemplateId", envTemplate.getId());
			}
		} else if ("instantiate".equals(controlTaskName)) {
			if (params.getType().instanceOf(Type.valueOf("cloud.CloudEnvironmentParameters"))) {
				metadata.put("cloudOperation", controlTaskName);
				metadata.put("cloudEnvironmentTemplateId", ci.getId());
				metadata.put("cloudEnvironmentId", params.getProperty(CLOUD_PARAMS_ENVIRONMENT_ID));
			}
		}		
		return taskSpecification;
	}

}
