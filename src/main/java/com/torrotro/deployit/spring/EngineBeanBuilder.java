/*
 * Lazily loaded Spring configuration that builds the task Engine from an injected archive, task
 * executor, recovery directory and repository factory, together with the Registry the engine uses.
 */
package com.torrotro.deployit.spring;

import com.torrotro.deployit.engine.spi.services.RepositoryFactory;
import com.torrotro.deployit.engine.tasker.Archive;
import com.torrotro.deployit.engine.tasker.Engine;
import com.torrotro.deployit.engine.tasker.Registry;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.task.TaskExecutor;

@Configuration
@Lazy
public class EngineBeanBuilder {

    @Autowired
    private Archive archive;
    @Autowired
    private TaskExecutor taskExecutor;
    /**
     * This is a SpEL expression resolved against a bean named recoveryDir, not a property
     * placeholder.
     */
    @Value("#{recoveryDir}")
    private String recoveryDir;
    @Autowired
    private RepositoryFactory repositoryAdapter;

    @Bean
    public Engine engine() {
        // Inside a @Configuration class, calling registry() goes through Spring's proxy, so the
        // engine receives the singleton Registry bean rather than a second instance.
        return new Engine(registry(), archive, taskExecutor, recoveryDir, repositoryAdapter);
    }

    @Bean
    public Registry registry() {
        return new Registry();
    }
}
