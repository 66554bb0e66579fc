/*
 * Flow step that writes one fixed message to the context's output log and returns SUCCESS every
 * time, with a constant order of 100 and a constant description.
 */
package com.torrotro.deployit.task.step;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;

public class RepositoryUpdateStep implements Step {

    @Override
    public int getOrder() { return 100; }

    @Override
    public String getDescription() {
        return "Update the repository with your deployment.";
    }

    @Override
    public StepExitCode execute(ExecutionContext ctx) throws Exception {
      ctx.logOutput("Updating the repository... OK");
      return StepExitCode.SUCCESS;
    }
}
