/*
 * Builds a key-indicator report that groups archived deployment tasks by application or by
 * environment. For each filter criterion it searches the task archive, keys every returned task
 * row by its entity name and adds it to a per-entity TaskStateData. The totals are then flattened
 * into one report line per entity, holding the counts and an average duration.
 */
package com.torrotro.deployit.core.rest.api.reports;

import ai.digital.deploy.sql.model.Report;
import ai.digital.deploy.sql.model.ReportLine;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.task.ArchivedTaskSearchParameters;
import com.torrotro.deployit.task.FilterType;
import com.torrotro.deployit.task.archive.TaskArchive;

import java.util.List;
import java.util.Map;

public class AggregatedDeploymentsKeyIndicator extends TaskArchiveReport {

    public AggregatedDeploymentsKeyIndicator(TaskArchive taskArchive) {
        super(taskArchive);
    }

    public Report report(FilterType filterType, List<ConfigurationItemId> filterCriteria) {

        // The loading cache acts as a self-populating map: the first lookup of a name creates an
        // empty TaskStateData, and later lookups return that same accumulator.
        LoadingCache<String, TaskStateData> tasks = CacheBuilder.newBuilder().build(CacheLoader.from(input -> new TaskStateData()));

        for (ConfigurationItemId appOrEnvName : filterCriteria) {

            // Search parameters are built anew for each criterion and narrowed by the filter type
            // to that one application or environment.
            ArchivedTaskSearchParameters searchTasks = cloneSearchParameters().forFilterType(filterType, appOrEnvName);

            taskArchive.searchForMaps(searchTasks, true).forEach(task -> {
                // Guava caches reject null keys, so a task row lacking the grouping column makes
                // getUnchecked throw.
                tasks.getUnchecked(getEntityId(task, filterType)).addTaskAndDuration(task);
            });
        }

        return generateReport(tasks.asMap());
    }

    private static Report generateReport(Map<String, TaskStateData> tasks) {
        Report report = new Report();
        for (Map.Entry<String, TaskStateData> entry : tasks.entrySet()) {
            ReportLine line = report.addLine();
            TaskStateData task = entry.getValue();

            line.addValue("entityName", entry.getKey());
            line.addValue("noOfSuccessfulDeployments", task.getNoOfSuccessfulDeployments().toString());
            line.addValue("noOfFailedDeployments", task.getNoOfFailedDeployments().toString());
            line.addValue("noOfAbortedDeployments", task.getNoOfAbortedDeployments().toString());
            line.addValue("noOfRollbacks", task.getNoOfRollbacks().toString());
            // Unlike the count columns, the average is computed and formatted by
            // DeploymentsKeyIndicator from the durations accumulated in the TaskStateData.
            line.addValue("averageDuration", DeploymentsKeyIndicator.getAverageDeploymentTime(task));
        }
        return report;
    }

    private static String getEntityId(Map<String, Object> task, FilterType filterType) {
        switch (filterType) {
            case APPLICATION:
                return (String) task.get("main_application");
            case ENVIRONMENT:
                return (String) task.get("environment");
            default:
                // Any other filter type fails the whole report with IllegalArgumentException as
                // soon as the first task row is grouped.
                throw new IllegalArgumentException("Unsupported filter type: " + filterType);
        }
    }
}
