package com.torrotro.deployit.spring;

import com.torrotro.deployit.deployment.planner.DeploymentPlanner;
import com.torrotro.deployit.deployment.planner.DeploymentPlannerFactory;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Configuration for building the {@link DeploymentPlanner} bean
 */
@Configuration
public class DeploymentPlannerBeanBuilder {

    /**
     * Constructs the planner.
     * @return the new {@link DeploymentPlanner}
     */
    @Bean
    public DeploymentPlanner planner() {
        // A fresh factory is made only to produce the planner; the container keeps the single
        // bean.
        return new DeploymentPlannerFactory().planner();
    }

}
