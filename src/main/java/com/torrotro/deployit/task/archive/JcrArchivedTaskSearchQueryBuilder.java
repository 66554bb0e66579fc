/*
 * Turns archived-task search parameters into a JCR query object model over deployit:task nodes.
 * buildQuery calls each append step in turn. Each step reads one inherited filter field and, when
 * that filter is set, adds constraints to a shared list. Filters with several values, such as task
 * types, environments, applications and templates, become OR groups, and the list is then folded
 * into one AND. An ascending ordering on a chosen property can be added as well.
 */
package com.torrotro.deployit.task.archive;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.task.ArchivedTaskSearchParameters;
import com.torrotro.deployit.task.TaskType;

import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.jcr.query.InvalidQueryException;
import javax.jcr.query.QueryManager;
import javax.jcr.query.qom.Constraint;
import javax.jcr.query.qom.Ordering;
import javax.jcr.query.qom.QueryObjectModel;
import javax.jcr.query.qom.QueryObjectModelFactory;
import javax.jcr.query.qom.Selector;

import org.joda.time.DateTime;

public class JcrArchivedTaskSearchQueryBuilder extends ArchivedTaskSearchParameters {

    /**
     * Creates the JCR literal values that task properties are compared against.
     */
    private final ValueFactory values;
    /**
     * Builds selectors, comparisons and boolean combinations; it is taken from the query manager
     * once, at construction.
     */
    private final QueryObjectModelFactory queries;

    /**
     * Every property and path constraint refers to this selector name, so it must match the name
     * given to the selector in buildQuery.
     */
    static final String TASK_SELECTOR_NAME = "task";

    /**
     * The parameters go to the superclass, whose fields (taskTypes, environments, status,
     * dateRangeSearch and so on) the append methods read.
     */
    public JcrArchivedTaskSearchQueryBuilder(QueryManager qm, ValueFactory vf, ArchivedTaskSearchParameters p) {
        super(p);
        values = vf;
        queries = qm.getQOMFactory();
    }

    /**
     * The order of the append calls only changes how the final AND is nested, not which tasks
     * match. Example: types INITIAL and UPGRADE with environment Env1 give (deploymentType =
     * INITIAL OR deploymentType = UPGRADE) AND a descendant of /tasks/<encoded Env1>.
     */
    public QueryObjectModel buildQuery() throws RepositoryException {
        final List<Constraint> constraints = Lists.newArrayList();

        appendTaskUuidCriteria(constraints);
        appendTaskTypeCriteria(constraints);
        appendEnvironmentCriteria(constraints);
        appendApplicationCriteria(constraints);
        appendCloudEnvironmentTemplateCriteria(constraints);
        appendAllCloudEnvironmentTemplatesCriteria(constraints);
        appendExecutedByCriteria(constraints);
        appendStatusCriteria(constraints);
        appendDateRangeCriteria(constraints);

        final Ordering[] ordering = createOrderBy();
        final Selector selector = queries.selector("deployit:task", TASK_SELECTOR_NAME);
        if (constraints.isEmpty()) {
            return queries.createQuery(selector, null, ordering, null);
        } else {
            return queries.createQuery(selector, and(constraints), ordering, null);
        }
    }

    /**
     * Sorts ascending on the property named by orderBy; a null orderBy yields a null ordering
     * array, which leaves result order to the repository.
     */
    private Ordering[] createOrderBy() throws RepositoryException {
        if (orderBy != null) {
            return new Ordering[] {queries.ascending(queries.propertyValue(TASK_SELECTOR_NAME, orderBy))};
        } else {
            return null;
        }
    }

    private void appendTaskUuidCriteria(final List<Constraint> constraints) throws RepositoryException {
        // A blank or whitespace-only id adds nothing; otherwise the id is matched against the $id
        // property.
        if (isNotBlank(taskUuid)) {
            constraints.add(equalConstraint("$id", taskUuid));
        }
    }

    /**
     * Treats null, empty and whitespace-only strings alike as blank.
     */
    private static boolean isNotBlank(final String s) {
        return !Strings.nullToEmpty(s).trim().isEmpty();
    }

    private void appendTaskTypeCriteria(final List<Constraint> constraints) throws RepositoryException {
        // An empty set means no type filter; otherwise each type is matched against deploymentType
        // by its enum name.
        if (taskTypes.isEmpty()) return;
        final List<Constraint> taskTypeConstraints = Lists.newArrayList();
        for (TaskType taskType : taskTypes) {
            taskTypeConstraints.add(taskTypeConstraint(taskType));
        }
        constraints.add(or(taskTypeConstraints));
    }

    private void appendEnvironmentCriteria(final List<Constraint> constraints) throws RepositoryException {
        // With no environments, the search is still limited to nodes under /tasks, so this step
        // always adds a constraint.
        if (environments.isEmpty()) {
            constraints.add(queries.descendantNode(TASK_SELECTOR_NAME, "/tasks"));
            return;
        }

        // Several environments are ORed, and each one limits the search to the subtree under
        // /tasks named by its encoded id.
        final List<Constraint> environmentConstraints = Lists.newArrayList();
        for (String environment : environments) {
            environmentConstraints.add(environmentConstraint(environment));
        }
        constraints.add(or(environmentConstraints));
    }

    private void appendCloudEnvironmentTemplateCriteria(final List<Constraint> constraints) throws RepositoryException {
        // Each template id goes through JcrTaskArchive.encodeConfigurationId before the equality
        // test, and several ids are ORed.
        if (cloudEnvironmentTemplates.isEmpty()) return;
        final List<Constraint> cloudEnvironmentTemplateConstraints = Lists.newArrayList();
        for (String cloudEnvironmentTemplate : cloudEnvironmentTemplates) {
            cloudEnvironmentTemplateConstraints.add(cloudEnvironmentTemplateConstraint(cloudEnvironmentTemplate));
        }
        constraints.add(or(cloudEnvironmentTemplateConstraints));
    }

    private void appendAllCloudEnvironmentTemplatesCriteria(List<Constraint> constraints) throws RepositoryException {
        // When the flag is set, any task that has a cloudEnvironmentTemplateId property matches,
        // whatever its value; this is ANDed with any specific template filter.
        if (!allCloudEnvironmentTemplates) return;
        constraints.add(queries.propertyExistence(TASK_SELECTOR_NAME, "cloudEnvironmentTemplateId"));
    }

    private void appendApplicationCriteria(final List<Constraint> constraints) throws RepositoryException {
        // Each application matches by name, and also by version when one is given; the
        // per-application results are ORed.
        if (applications.isEmpty()) return;
        final List<Constraint> applicationConstraints = Lists.newArrayList();
        for (Application application : applications) {
            applicationConstraints.add(applicationConstraint(application));
        }
        constraints.add(or(applicationConstraints));
    }

    private void appendExecutedByCriteria(final List<Constraint> constraints) throws RepositoryException {
        // executedBy is compared against the ownerUser property.
        if (isNotBlank(executedBy)) {
            constraints.add(equalConstraint("ownerUser", executedBy));
        }
    }

    private void appendStatusCriteria(List<Constraint> constraints) throws RepositoryException {
        Constraint c;
        // status must not be null, because switching on a null enum throws a NullPointerException.
        switch (status) {
            case COMPLETED:
                // COMPLETED means DONE with failureCount exactly 0, while COMPLETED_AFTER_RETRY
                // means DONE with failureCount above 0, so the two never overlap.
                c = queries.and(
                        equalConstraint("state", TaskExecutionState.DONE.name()),
                        equalConstraint("failureCount", 0)
                );
                constraints.add(c);
                break;
            case CANCELLED:
                c = equalConstraint("state", TaskExecutionState.CANCELLED.name());
                constraints.add(c);
                break;
            case COMPLETED_AFTER_RETRY:
                Constraint stateConstraint = equalConstraint("state", TaskExecutionState.DONE.name());
                Constraint failureConstraint = greaterThanConstraint("failureCount", 0);
                constraints.add(queries.and(stateConstraint, failureConstraint));
                break;
            // Any status not listed here adds no constraint, so tasks in every state match.
            default:
                // no extra criteria
        }
    }

    private void appendDateRangeCriteria(List<Constraint> constraints) throws RepositoryException {
        DateTime startDateAsCal;
        DateTime endDateAsCal;
        Constraint c;
        // As with status, dateRangeSearch must not be null. Every branch filters on the task's
        // startDate property.
        switch (dateRangeSearch) {
            case AFTER:
                // AFTER is inclusive from midnight of startDate's day: a startDate of 10:30
                // becomes 00:00:00.000 of that day, so tasks started earlier that day still match.
                startDateAsCal = cloneAndSetTimeToStartOfDay(startDate);
                c = greaterThanOrEqualConstraint("startDate", startDateAsCal);
                constraints.add(c);
                break;
            case BEFORE:
                // BEFORE is inclusive up to 23:59:59.999 of endDate's day.
                endDateAsCal = cloneAndSetTimeToEndOfDay(endDate);
                c = lessThanOrEqualConstraint("startDate", endDateAsCal);
                constraints.add(c);
                break;
            case BETWEEN:
                // BETWEEN adds two separate constraints instead of one AND; both are joined into
                // the final AND anyway.
                startDateAsCal = cloneAndSetTimeToStartOfDay(startDate);
                endDateAsCal = cloneAndSetTimeToEndOfDay(endDate);
                Constraint startConstraint = greaterThanOrEqualConstraint("startDate", startDateAsCal);
                Constraint endConstraint = lessThanOrEqualConstraint("startDate", endDateAsCal);
                constraints.add(startConstraint);
                constraints.add(endConstraint);
                break;
            default:
                // no additional criteria here
        }
    }

    private Constraint notEqualConstraint(String propName, String value) throws RepositoryException {
        return addConstraint(propName, "jcr.operator.not.equal.to", values.createValue(value));
    }

    private Constraint equalConstraint(String propName, String value) throws RepositoryException {
        return addConstraint(propName, "jcr.operator.equal.to", values.createValue(value));
    }

    /**
     * The long overload creates a numeric value, so failureCount is compared as a number rather
     * than as a string.
     */
    private Constraint equalConstraint(String propName, long value) throws RepositoryException {
        return addConstraint(propName, "jcr.operator.equal.to", values.createValue(value));
    }

    private Constraint greaterThanConstraint(String propName, long value) throws RepositoryException {
        return addConstraint(propName, "jcr.operator.greater.than", values.createValue(value));
    }

    /**
     * The DateTime becomes a GregorianCalendar in the same time zone, which yields a DATE value
     * for the comparison.
     */
    private Constraint greaterThanOrEqualConstraint(String propName, DateTime value) throws RepositoryException {
        return addConstraint(propName, "jcr.operator.greater.than.or.equal.to", values.createValue(value.toGregorianCalendar()));
    }

    private Constraint lessThanOrEqualConstraint(String propName, DateTime value) throws RepositoryException {
        return addConstraint(propName, "jcr.operator.less.than.or.equal.to", values.createValue(value.toGregorianCalendar()));
    }

    /**
     * Compares the selector's property with a literal; op is a JCR operator constant string such
     * as jcr.operator.equal.to.
     */
    private Constraint addConstraint(String propName, String op, Value v) throws RepositoryException {
        return queries.comparison(queries.propertyValue(TASK_SELECTOR_NAME, propName), op, queries.literal(v));
    }

    private Constraint environmentConstraint(String environment) throws InvalidQueryException, RepositoryException {
        // The environment id is encoded by JcrTaskArchive before it is used as a path segment
        // under /tasks.
        final String path = "/tasks/" + JcrTaskArchive.encodeEnvironmentId(environment);
        return queries.descendantNode(TASK_SELECTOR_NAME, path);
    }

    private Constraint cloudEnvironmentTemplateConstraint(String cloudEnvironmentTemplate) throws RepositoryException {
        return equalConstraint("cloudEnvironmentTemplateId", JcrTaskArchive.encodeConfigurationId(cloudEnvironmentTemplate));
    }

    private Constraint applicationConstraint(Application application) throws RepositoryException {
        Constraint c = equalConstraint("application", application.name);
        // A null version matches every version of the named application.
        if (application.version != null) {
            c = queries.and(c, equalConstraint("version", application.version));
        }
        return c;
    }

    private Constraint taskTypeConstraint(TaskType taskType) throws RepositoryException {
        return equalConstraint("deploymentType", taskType.toString());
    }

    /**
     * Folds the list from left to right into nested binary ANDs: [a, b, c] gives (a AND b) AND c,
     * and a single element is returned unchanged. Checks.checkTrue rejects an empty list.
     */
    private Constraint and(final List<Constraint> constraints) throws RepositoryException {
        Checks.checkTrue(!constraints.isEmpty(), "List of constraints may not be empty to combine into AND constraint.");
        Constraint andc = constraints.get(0);
        for (int i = 1; i < constraints.size(); ++i) {
            andc = queries.and(andc, constraints.get(i));
        }
        return andc;
    }

    /**
     * Builds nested ORs in the same left-to-right way as and().
     */
    private Constraint or(final List<Constraint> constraints) throws RepositoryException {
        Checks.checkTrue(!constraints.isEmpty(), "List of constraints may not be empty to combine into OR constraint.");
        Constraint or = constraints.get(0);
        for (int i = 1; i < constraints.size(); ++i) {
            or = queries.or(or, constraints.get(i));
        }
        return or;
    }

    /**
     * Joda DateTime is immutable, so this returns a new instance at 00:00:00.000 in the same zone
     * and leaves the caller's date unchanged.
     */
    private static DateTime cloneAndSetTimeToStartOfDay(final DateTime date) {
        return date.withHourOfDay(0)
                .withMinuteOfHour(0)
                .withSecondOfMinute(0)
                .withMillisOfSecond(0);
    }

    /**
     * Returns the last millisecond of the day, so a less-than-or-equal test covers that whole day.
     */
    private static DateTime cloneAndSetTimeToEndOfDay(final DateTime date) {
        return date.withHourOfDay(23)
                .withMinuteOfHour(59)
                .withSecondOfMinute(59)
                .withMillisOfSecond(999);
    }

}
