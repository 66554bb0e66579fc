/*
 * Stores finished tasks with their steps as nodes under the /tasks node of a JCR repository, and
 * reads them back by path, by unique id or through queries. archive picks one of three layouts
 * from the task's taskType metadata: cloud and other plain tasks go under tasks/<taskType>/<id>,
 * and deployment tasks go under tasks/<encoded environment>/<application>/<version>/<id>. Each
 * step becomes a child node step1, step2 and so on. Every repository access runs inside a
 * JcrTemplate callback that is handed a Session, and writes call session.save() once after the
 * whole node tree is built. Environment and configuration ids are stored with their root prefix
 * removed and slashes replaced by $#, and are decoded back into full ids when read.
 */
package com.torrotro.deployit.task.archive;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrotro.deployit.engine.api.execution.StepExecutionState;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;
import com.torrotro.deployit.engine.tasker.Archive;
import com.torrotro.deployit.engine.tasker.TaskNotFoundException;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.jcr.JcrUtils;
import com.torrotro.deployit.jcr.grouping.GroupBy;
import com.torrotro.deployit.task.ArchivedTaskSearchParameters;
import com.torrotro.deployit.task.TaskMetadata;
import com.torrotro.deployit.task.TaskType;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;
import javax.jcr.query.RowIterator;
import javax.jcr.query.qom.QueryObjectModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Implementation of {@link com.torrotro.deployit.engine.tasker.Archive} based on JCR repository.
 */
@Component
public class JcrTaskArchive implements Archive {
    /**
     * Root prefixes that encodeId strips and decodeId restores; environment ids use the first and
     * cloud environment template ids the second.
     */
    public static final String ENVIRONMENTS_ROOT = "Environments/";
    public static final String CONFIGURATION_ROOT = "Configuration/";

    /**
     * Property names on task nodes; STATE, START_DATE, COMPLETION_DATE and FAILURE_COUNT also
     * appear on step nodes, and LOG appears only there.
     */
    static final String STATE = "state";
    static final String START_DATE = "startDate";
    static final String COMPLETION_DATE = "completionDate";
    static final String LAST_MODIFICATION_DATE = "lastModificationDate";
    /**
     * getSteps reads this back as the number of stepN children to load.
     */
    static final String NR_OF_STEPS = "nrOfSteps";
    static final String CURRENT_STEP_NR = "currentStepNr";
    static final String OWNING_USER = "ownerUser";
    static final String FAILURE_COUNT = "failureCount";
    static final String LOG = "log";

    /**
     * DESCRIPTION sits on step nodes; the other names hold deployment metadata on deployment task
     * nodes.
     */
    static final String DESCRIPTION = "description";
    static final String APPLICATION = "application";
    static final String VERSION = "version";
    static final String ENVIRONMENT_NAME = "environment";
    /**
     * ENVIRONMENT_ID is stored encoded, while ENVIRONMENT_NAME is stored exactly as given.
     */
    static final String ENVIRONMENT_ID = "environment_id";
    /**
     * Holds the taskType metadata for every archived task, not only deployments;
     * toTaskWithoutSteps reads it back into the taskType metadata.
     */
    static final String DEPLOYMENT_TYPE = "deploymentType";

    /**
     * Written only for cloud tasks; toTaskWithoutSteps recognises a cloud task by whether a node
     * has the CLOUD_OPERATION property.
     */
    static final String CLOUD_ENVIRONMENT_ID = "cloudEnvironmentId";
    static final String CLOUD_ENVIRONMENT_TEMPLATE_ID = "cloudEnvironmentTemplateId";
    static final String CLOUD_OPERATION = "cloudOperation";

    /**
     * The two cloudOperation values that make a CONTROL task a cloud task in isCloudTask and
     * checkCloudTask.
     */
    public static final String DESTROY_CONTROL_TASK_NAME = "destroy";
    public static final String INSTANTIATE_CONTROL_TASK_NAME = "instantiate";

    private final JcrTemplate jcrTemplate;

    @Autowired
    public JcrTaskArchive(JcrTemplate jcrTemplate) {
        this.jcrTemplate = jcrTemplate;
    }

    /**
     * Order matters: the cloud check runs first, so a CONTROL task whose cloud operation is
     * instantiate or destroy is stored as a cloud task. Any other CONTROL task, and every type
     * outside ROLLBACK, INITIAL, UPGRADE and UNDEPLOY, falls through to the plain layout. An
     * unknown or absent taskType makes TaskType.valueOf throw before anything is written.
     */
    @Override
    public void archive(final TaskWithSteps task) {
        logger.info("Archiving task [{}] with metadata [{}]", task.getId(), task.getMetadata());
        if (isCloudTask(task)) {
            saveCloudTask(task);
        } else if (isDeploymentTask(task)) {
            saveDeploymentTask(task);
        } else {
            saveTask(task);
        }
    }

    /**
     * Builds the node under tasks/<taskType> and saves the session only after every property and
     * step node is set, so the whole task is written by a single save.
     */
    private void saveTask(final TaskWithSteps task) {
        jcrTemplate.execute(new JcrCallback<String>() {
            @Override
            public String doInJcr(Session session) throws RepositoryException {
                Node jcrTaskNode = createTaskNode(task, getTasksRootNode(session));
                fillTaskNode(jcrTaskNode, task);
                session.save();
                return null;
            }
        });
    }

    /**
     * Validates the metadata before opening a session, so an incomplete cloud task fails with
     * IllegalStateException and writes nothing.
     */
    private void saveCloudTask(final TaskWithSteps task) {
        checkCloudTask(task);
        jcrTemplate.execute(new JcrCallback<String>() {
            @Override
            public String doInJcr(Session session) throws RepositoryException {
                Node jcrTaskNode = createTaskNode(task, getTasksRootNode(session));
                fillCloudTaskNode(jcrTaskNode, task);
                session.save();
                return null;
            }
        });
    }

    /**
     * Validation runs before the session is used, so a deployment task missing any required field
     * is rejected with IllegalStateException and no folder nodes are created.
     */
    private void saveDeploymentTask(final TaskWithSteps task) {
        checkDeploymentTask(task);
        jcrTemplate.execute(new JcrCallback<String>() {
            @Override
            public String doInJcr(Session session) throws RepositoryException {
                Node jcrTaskNode = createDeploymentTaskNode(task, getTasksRootNode(session));
                fillDeploymentTaskNode(jcrTaskNode, task);
                session.save();
                return null;
            }
        });
    }

    /**
     * getOrCreateChild reuses the taskType folder if it exists, and addNode adds the id child
     * under it. The deployit:task mixin is what toTaskWithoutSteps checks when the node is read
     * back.
     */
    private static Node createTaskNode(TaskWithSteps task, Node tasksRootNode) throws RepositoryException {
        Node taskType = JcrUtils.getOrCreateChild(tasksRootNode, TaskMetadata.getMetadata(task, "taskType"));
        Node node = taskType.addNode(task.getId());
        node.addMixin("deployit:task");
        return node;
    }

    /**
     * Builds tasks/<env>/<application>/<version>/<id>. For example, environment_id
     * Environments/Dev with application App and version 1.0 gives Dev/App/1.0/<id>. The parent
     * folders are created only when missing.
     */
    private static Node createDeploymentTaskNode(TaskWithSteps task, Node tasksRootNode) throws RepositoryException {
        Node envNode = JcrUtils.getOrCreateChild(tasksRootNode, encodeEnvironmentId(TaskMetadata.getMetadata(task, "environment_id")));
        Node appNode = JcrUtils.getOrCreateChild(envNode, TaskMetadata.getMetadata(task, "application"));
        Node verNode = JcrUtils.getOrCreateChild(appNode, TaskMetadata.getMetadata(task, "version"));
        Node node = verNode.addNode(task.getId());
        node.addMixin("deployit:task");
        return node;
    }

    /**
     * The empty-string check runs first, so a null operation fails there and the equals call never
     * sees null. Both cloud ids must also be non-empty, and each failed check throws
     * IllegalStateException from Preconditions.checkState.
     */
    private static void checkCloudTask(TaskWithSteps task) {
        String operation = TaskMetadata.getMetadata(task, "cloudOperation");
        Preconditions.checkState(!Strings.nullToEmpty(operation).isEmpty(), "cloudOperation in provisioning task must be set");
        Preconditions.checkState((operation.equals("instantiate") || operation.equals("destroy")), "cloudOperation in provisioning task must be [instantiate|destroy]");
        Preconditions.checkState(!Strings.nullToEmpty(TaskMetadata.getMetadata(task, "cloudEnvironmentId")).isEmpty(), "cloudEnvironmentId in provisioning task must be set");
        Preconditions.checkState(!Strings.nullToEmpty(TaskMetadata.getMetadata(task, "cloudEnvironmentTemplateId")).isEmpty(), "cloudEnvironmentTemplateId in provisioning task must be set");
    }

    /**
     * All four deployment fields must be non-empty: three of them become folder names in
     * createDeploymentTaskNode, and all four are stored as properties.
     */
    private static void checkDeploymentTask(TaskWithSteps task) {
        Preconditions.checkState(!Strings.nullToEmpty(TaskMetadata.getMetadata(task, "application")).isEmpty(), "applicationName in deployment task must be set");
        Preconditions.checkState(!Strings.nullToEmpty(TaskMetadata.getMetadata(task, "version")).isEmpty(), "applicationVersion in deployment task must be set");
        Preconditions.checkState(!Strings.nullToEmpty(TaskMetadata.getMetadata(task, "environment")).isEmpty(), "environment in deployment task must be set");
        Preconditions.checkState(!Strings.nullToEmpty(TaskMetadata.getMetadata(task, "environment_id")).isEmpty(), "environment_id in deployment task must be set");
    }

    static String encodeEnvironmentId(String id) {
        return encodeId(ENVIRONMENTS_ROOT, id);
    }

    static String decodeEnvironmentId(String id) {
        return decodeId(ENVIRONMENTS_ROOT, id);
    }

    static String encodeConfigurationId(String id) {
        return encodeId(CONFIGURATION_ROOT, id);
    }

    static String decodeConfigurationId(String id) {
        return decodeId(CONFIGURATION_ROOT, id);
    }

    /**
     * Strips the prefix only when it is present, then replaces every slash with $# so the id fits
     * in one node name; for example, Environments/Prod/Web becomes Prod$#Web.
     */
    static String encodeId(String prefix, String id) {
        if (id.startsWith(prefix)) {
            id = id.substring(prefix.length());
        }

        return id.replace("/", "$#");
    }

    /**
     * Reverses encodeId and adds the prefix when it is missing, so Prod$#Web gives
     * Environments/Prod/Web. A bare value such as Dev also comes back as Environments/Dev.
     */
    static String decodeId(String prefix, String id) {
        id = id.replace("$#", "/");

        if (!id.startsWith(prefix)) {
            return prefix + id;
        }

        return id;
    }

    /**
     * Calls fillTaskNode first for the shared properties, then adds the deployment metadata. Only
     * environment_id is encoded, which matches the folder name built by createDeploymentTaskNode.
     */
    private static void fillDeploymentTaskNode(Node taskNode, TaskWithSteps task) throws RepositoryException {
        fillTaskNode(taskNode, task);
        taskNode.setProperty(APPLICATION, TaskMetadata.getMetadata(task, APPLICATION));
        taskNode.setProperty(VERSION, TaskMetadata.getMetadata(task, VERSION));
        taskNode.setProperty(ENVIRONMENT_NAME, TaskMetadata.getMetadata(task, ENVIRONMENT_NAME));
        taskNode.setProperty(ENVIRONMENT_ID, encodeEnvironmentId(TaskMetadata.getMetadata(task, ENVIRONMENT_ID)));
    }

    /**
     * The two cloud ids are encoded against different roots: the environment id against
     * Environments/ and the template id against Configuration/. toTaskWithoutSteps decodes each
     * against the same root.
     */
    private static void fillCloudTaskNode(Node taskNode, TaskWithSteps task) throws RepositoryException {
        fillTaskNode(taskNode, task);
        taskNode.setProperty(CLOUD_OPERATION, TaskMetadata.getMetadata(task, CLOUD_OPERATION));
        taskNode.setProperty(CLOUD_ENVIRONMENT_ID, encodeEnvironmentId(TaskMetadata.getMetadata(task, CLOUD_ENVIRONMENT_ID)));
        taskNode.setProperty(CLOUD_ENVIRONMENT_TEMPLATE_ID, encodeConfigurationId(TaskMetadata.getMetadata(task, CLOUD_ENVIRONMENT_TEMPLATE_ID)));
    }

    /**
     * Writes the shared task properties; $id holds the task id, which is also the node's own name.
     */
    private static void fillTaskNode(Node taskNode, TaskWithSteps task) throws RepositoryException {
        taskNode.setProperty("$id", task.getId());
        taskNode.setProperty(STATE, task.getState().name());
        taskNode.setProperty(START_DATE, task.getStartDate().toGregorianCalendar());
        taskNode.setProperty(COMPLETION_DATE, task.getCompletionDate().toGregorianCalendar());
        taskNode.setProperty(CURRENT_STEP_NR, task.getCurrentStepNr());
        taskNode.setProperty(NR_OF_STEPS, task.getNrSteps());
        taskNode.setProperty(OWNING_USER, task.getOwner());
        taskNode.setProperty(FAILURE_COUNT, task.getFailureCount());
        taskNode.setProperty(DEPLOYMENT_TYPE, TaskMetadata.getMetadata(task, "taskType"));

        // Steps are numbered from 1 in list order, giving step1, step2 and so on; getSteps relies
        // on the same names and on NR_OF_STEPS to read them back.
        int nr = 1;
        for (StepState step : task.getSteps()) {
            Node stepNode = taskNode.addNode("step" + nr++);
            stepNode.setProperty(DESCRIPTION, step.getDescription());
            stepNode.setProperty(STATE, step.getState().name());
            // Step dates may be null, and a null date is passed to setProperty as null.
            stepNode.setProperty(START_DATE, step.getStartDate() == null ? null : step.getStartDate().toGregorianCalendar());
            stepNode.setProperty(COMPLETION_DATE, step.getCompletionDate() == null ? null : step.getCompletionDate().toGregorianCalendar());
            stepNode.setProperty(FAILURE_COUNT, step.getFailureCount());
            stepNode.setProperty(LOG, step.getLog());
        }
    }

    /**
     * The four types stored in the environment/application/version layout. TaskType.valueOf throws
     * for a taskType string that is not an enum constant name.
     */
    private static boolean isDeploymentTask(TaskWithSteps task) {
        return EnumSet.of(TaskType.ROLLBACK, TaskType.INITIAL, TaskType.UPGRADE, TaskType.UNDEPLOY).contains(TaskType.valueOf(TaskMetadata.getMetadata(task, "taskType")));
    }

    /**
     * True only for CONTROL tasks whose cloudOperation metadata exists and is exactly instantiate
     * or destroy.
     */
    private static boolean isCloudTask(TaskWithSteps task) {

        return EnumSet.of(TaskType.CONTROL).contains(TaskType.valueOf(TaskMetadata.getMetadata(task, "taskType")))
                && TaskMetadata.metadataContainsKey(task, CLOUD_OPERATION)
                && (INSTANTIATE_CONTROL_TASK_NAME.equals(TaskMetadata.getMetadata(task, CLOUD_OPERATION)) 
                || DESTROY_CONTROL_TASK_NAME.equals(TaskMetadata.getMetadata(task, CLOUD_OPERATION)));
    }

    /**
     * A taskId containing at least three slashes is treated as a qualified path. The greedy first
     * group takes everything before the last three slashes, so Environments/Dev/App/1.0/abc gives
     * Environments/Dev, which is encoded to Dev, and the path Dev/App/1.0/abc. Any other id is
     * looked up by a query on the unique id.
     */
    @Override
    public TaskWithSteps getTask(String taskId) {
        Matcher matcher = qualifiedTaskIdPattern.matcher(taskId);

        if (matcher.matches()) {
            String internalId = encodeEnvironmentId(matcher.group(1)) + "/" + matcher.group(2) + "/" + matcher.group(3) + "/" + matcher.group(4);
            return getTaskUsingFullyQualifiedPath(internalId);
        } else {
            return getTaskUsingUuid(taskId);
        }
    }

    /**
     * Resolves the path relative to /tasks. A node without the deployit:task mixin yields
     * NotFoundException. A PathNotFoundException for either the task node or a missing stepN child
     * read by getSteps is reported as the task not existing.
     */
    private TaskWithSteps getTaskUsingFullyQualifiedPath(final String fullyQualifiedPath) {
        return jcrTemplate.execute(new JcrCallback<ArchivedTask>() {
            @Override
            public ArchivedTask doInJcr(Session session) throws RepositoryException {
                try {
                    Node tasksNode = getTasksRootNode(session);
                    Node taskNode = tasksNode.getNode(fullyQualifiedPath);
                    ArchivedTask task = toTaskWithoutSteps(taskNode);
                    if (task == null) {
                        throw new NotFoundException("Cannot load task " + fullyQualifiedPath + " because that object with that id is not a task");
                    }
                    task.setSteps(getSteps(taskNode));
                    return task;
                } catch (PathNotFoundException exc) {
                    throw new NotFoundException("Cannot load task " + fullyQualifiedPath + " because it does not exist");
                }
            }
        });
    }

    /**
     * Runs a search that loads steps and expects exactly one match. No match throws
     * TaskNotFoundException, and more than one throws NotFoundException listing the matches.
     */
    private TaskWithSteps getTaskUsingUuid(String taskUuid) {
        ArchivedTaskSearchParameters taskSearch = new ArchivedTaskSearchParameters();
        taskSearch.withUniqueId(taskUuid);
        Collection<ArchivedTask> deploymentTaskInfos = searchTasks(taskSearch);

        if (deploymentTaskInfos.size() == 1) {
            return deploymentTaskInfos.iterator().next();
        } else if (deploymentTaskInfos.isEmpty()) {
            throw new TaskNotFoundException("archive", taskUuid);
        } else {
            throw new NotFoundException("Cannot load task " + taskUuid + " because there are multiple tasks with same id. " + deploymentTaskInfos);
        }
    }

    /**
     * Returns null for nodes without the deployit:task mixin. Metadata is restored by branch: a
     * node with cloudOperation gets its cloud fields decoded, otherwise a deployment taskType gets
     * its deployment fields, and any other task carries only taskType.
     */
    private static ArchivedTask toTaskWithoutSteps(Node taskNode) throws RepositoryException {
        if (!taskNode.isNodeType("deployit:task")) {
            return null;
        }
        ArchivedTask task = new ArchivedTask();
        task.setId(JcrUtils.getProperty(taskNode, "$id"));
        TaskMetadata.putMetadata(task, "taskType", JcrUtils.getProperty(taskNode, DEPLOYMENT_TYPE));
        task.setState(TaskExecutionState.valueOf(JcrUtils.getProperty(taskNode, STATE)));
        task.setStartDate(JcrUtils.getDate(taskNode, START_DATE));
        task.setCompletionDate(JcrUtils.getDate(taskNode, COMPLETION_DATE));
        task.setOwner(JcrUtils.getOptionalProperty(taskNode, OWNING_USER));
        task.setCurrentStepNr(JcrUtils.getIntegerProperty(taskNode, CURRENT_STEP_NR));
        task.setFailureCount(JcrUtils.getIntegerProperty(taskNode, FAILURE_COUNT));
        if (taskNode.hasProperty(CLOUD_OPERATION)) {
            TaskMetadata.putMetadata(task, CLOUD_OPERATION, JcrUtils.getProperty(taskNode, CLOUD_OPERATION));
            TaskMetadata.putMetadata(task, CLOUD_ENVIRONMENT_TEMPLATE_ID, decodeConfigurationId(JcrUtils.getProperty(taskNode, CLOUD_ENVIRONMENT_TEMPLATE_ID)));
            TaskMetadata.putMetadata(task, CLOUD_ENVIRONMENT_ID, decodeEnvironmentId(JcrUtils.getProperty(taskNode, CLOUD_ENVIRONMENT_ID)));
        } else if (isDeploymentTask(task)) {
            TaskMetadata.putMetadata(task, ENVIRONMENT_NAME, JcrUtils.getProperty(taskNode, ENVIRONMENT_NAME));
            // When environment_id is absent, the environment name is decoded instead, so a name
            // Dev becomes the id Environments/Dev.
            if (taskNode.hasProperty(ENVIRONMENT_ID)) {
                TaskMetadata.putMetadata(task, ENVIRONMENT_ID, decodeEnvironmentId(JcrUtils.getProperty(taskNode, ENVIRONMENT_ID)));
            } else {
                TaskMetadata.putMetadata(task, ENVIRONMENT_ID, decodeEnvironmentId(JcrUtils.getProperty(taskNode, ENVIRONMENT_NAME)));
            }
            TaskMetadata.putMetadata(task, APPLICATION, JcrUtils.getProperty(taskNode, APPLICATION));
            TaskMetadata.putMetadata(task, VERSION, JcrUtils.getProperty(taskNode, VERSION));
        }

        return task;
    }

    /**
     * Loads step1 through stepN, where N is the NR_OF_STEPS property. Zero gives an empty list,
     * and a missing step node makes getNode throw PathNotFoundException.
     */
    private static List<StepState> getSteps(Node taskNode) throws RepositoryException {
        int nrOfSteps = JcrUtils.getIntegerProperty(taskNode, NR_OF_STEPS);
        List<StepState> steps = Lists.newArrayList();
        for (int nr = 1; nr <= nrOfSteps; nr++) {
            Node stepNode = taskNode.getNode("step" + nr);
            steps.add(toStep(stepNode));
        }
        return steps;
    }

    /**
     * Rebuilds one step from its node; STATE must hold a StepExecutionState constant name or
     * valueOf throws.
     */
    private static ArchivedStep toStep(Node stepNode) throws RepositoryException {
        ArchivedStep step = new ArchivedStep();
        step.setDescription(JcrUtils.getProperty(stepNode, DESCRIPTION));
        step.setState(StepExecutionState.valueOf(JcrUtils.getProperty(stepNode, STATE)));
        step.setStartDate(JcrUtils.getDate(stepNode, START_DATE));
        step.setCompletionDate(JcrUtils.getDate(stepNode, COMPLETION_DATE));
        step.setLog(JcrUtils.getProperty(stepNode, LOG));
        step.setFailureCount(JcrUtils.getIntegerProperty(stepNode, FAILURE_COUNT));
        return step;
    }

    /**
     * The tasks node must already exist under the root; otherwise getNode throws
     * PathNotFoundException.
     */
    private static Node getTasksRootNode(Session session) throws RepositoryException {
        return session.getRootNode().getNode("tasks");
    }

    @Override
    public Collection<ArchivedTask> searchTasks(final ArchivedTaskSearchParameters params) {
        return searchTasks(params, true);
    }

    @Override
    public Collection<ArchivedTask> searchTasksWithoutLoadingSteps(final ArchivedTaskSearchParameters params) {
        return searchTasks(params, false);
    }

    /**
     * Collects every mapped task into a list within one session; loadSteps decides whether the
     * step nodes are read too.
     */
    private List<ArchivedTask> searchTasks(final ArchivedTaskSearchParameters params, final boolean loadSteps) {
        return jcrTemplate.execute(new JcrCallback<List<ArchivedTask>>() {
            @Override
            public List<ArchivedTask> doInJcr(Session session) throws RepositoryException {
                QueryResult queryResult = executeJcrQuery(session, params);
                final List<ArchivedTask> tasks = Lists.newArrayList();
                mapQueryResultToTasks(queryResult, loadSteps, new TaskCallback() {
                    @Override
                    public void doWithTask(ArchivedTask t) {
                        tasks.add(t);

                    }
                });
                return tasks;
            }
        });
    }

    /**
     * Streams each matching task to the callback while the JCR session is still open, instead of
     * building a list; calls follow the query row order.
     */
    public void searchTasks(final ArchivedTaskSearchParameters params, final TaskCallback callback) {
        searchTasks(params, callback, true);
    }

    public void searchTasksWithoutLoadingSteps(final ArchivedTaskSearchParameters params, final TaskCallback callback) {
        searchTasks(params, callback, false);
    }

    /**
     * Returns null; only the calls made on callback matter.
     */
    private Object searchTasks(final ArchivedTaskSearchParameters params, final TaskCallback callback, final boolean loadSteps) {
        return jcrTemplate.execute(new JcrCallback<Object>() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {
                QueryResult queryResult = executeJcrQuery(session, params);
                mapQueryResultToTasks(queryResult, loadSteps, callback);
                return null;
            }
        });
    }

    /**
     * Builds a query object model from the search parameters with
     * JcrArchivedTaskSearchQueryBuilder and runs it against the session's workspace.
     */
    private static QueryResult executeJcrQuery(Session session, ArchivedTaskSearchParameters params) throws RepositoryException {
        QueryManager qm = session.getWorkspace().getQueryManager();
        JcrArchivedTaskSearchQueryBuilder queryBuilder = new JcrArchivedTaskSearchQueryBuilder(qm, session.getValueFactory(), params);
        QueryObjectModel query = queryBuilder.buildQuery();
        return query.execute();
    }

    /**
     * Queries every cloud environment template and collects the decoded template ids in a set, so
     * each appears once. The returned order follows HashSet iteration and is not defined.
     */
    @Override
    public List<String> getCloudEnvironmentTemplates() {
        return jcrTemplate.execute(new JcrCallback<List<String>>() {
            @Override
            public List<String> doInJcr(Session session) throws RepositoryException {
                ArchivedTaskSearchParameters p = new ArchivedTaskSearchParameters().forAllCloudEnvironmentTemplates();
                QueryResult result = executeJcrQuery(session, p);

                Set<String> cloudEnvironmentTemplates = Sets.newHashSet();
                for (Node node : org.apache.jackrabbit.commons.JcrUtils.getNodes(result)) {
                    String templateId = decodeConfigurationId(JcrUtils.getProperty(node, CLOUD_ENVIRONMENT_TEMPLATE_ID));
                    cloudEnvironmentTemplates.add(templateId);
                }
                return Lists.newArrayList(cloudEnvironmentTemplates);
            }
        });
    }
    
    /**
     * Decoded names of top-level /tasks children to leave out of getAllEnvironments: the type
     * folders for INSPECTION and CONTROL tasks and the rep:policy node. Entries carry the prefix
     * because they are compared after decoding.
     */
    private final Set<String> EXCLUDE_SPECIAL_ENV_TASK_NAMES = Sets.newHashSet(
            ENVIRONMENTS_ROOT + TaskType.INSPECTION,
            ENVIRONMENTS_ROOT + TaskType.CONTROL,
            ENVIRONMENTS_ROOT + "rep:policy"
            );

    /**
     * Lists the top-level children of /tasks, decodes each node name into a full environment id,
     * and drops the names in the exclusion set.
     */
    @Override
    public List<String> getAllEnvironments() {
        return jcrTemplate.execute(new JcrCallback<List<String>>() {
            @Override
            public List<String> doInJcr(Session session) throws RepositoryException {
                List<String> envs = Lists.newArrayList();
                NodeIterator nodes = session.getNode("/tasks").getNodes();
                while (nodes.hasNext()) {

                    String envId = decodeEnvironmentId(nodes.nextNode().getName());
                    if (!EXCLUDE_SPECIAL_ENV_TASK_NAMES.contains(envId)) {
                        envs.add(envId);
                    }
                }
                return envs;
            }
        });
    }
    

    /**
     * Maps each row's task node to an ArchivedTask and hands it to the callback. A
     * RepositoryException while reading one row, such as a missing step node, skips that row and
     * moves on to the next.
     */
    private static void mapQueryResultToTasks(QueryResult result, boolean loadSteps, TaskCallback callback) throws RepositoryException {
        RowIterator iterator = result.getRows();
        while (iterator.hasNext()) {
            try {
                Node taskNode = iterator.nextRow().getNode("task");
                ArchivedTask task = toTaskWithoutSteps(taskNode);
                if (loadSteps) {
                    task.setSteps(getSteps(taskNode));
                }
                callback.doWithTask(task);
            } catch (RepositoryException rre) {
                // Skip tasks that cannot be read
            }
        }
    }

    /**
     * Runs an unfiltered search and returns only the $id values, without building task objects.
     */
    @Override
    public List<String> getAllTaskIds() {
        return jcrTemplate.execute(new JcrCallback<List<String>>() {
            @Override
            public List<String> doInJcr(Session session) throws RepositoryException {
                QueryResult queryResult = executeJcrQuery(session, new ArchivedTaskSearchParameters());
                return getTaskIds(queryResult);
            }
        });
    }

    /**
     * Rows whose node or $id cannot be read are skipped, so the list can be shorter than the query
     * result.
     */
    private static List<String> getTaskIds(QueryResult queryResult) throws RepositoryException {
        List<String> taskIds = Lists.newArrayList();
        RowIterator iterator = queryResult.getRows();
        while (iterator.hasNext()) {
            try {
                taskIds.add(JcrUtils.getProperty(iterator.nextRow().getNode("task"), "$id"));
            } catch (RepositoryException rre) {
                // Skip tasks that cannot be read
            }
        }
        return taskIds;
    }

    /**
     * Feeds each row's task, without steps, to groupBy.process and returns groupBy.getResult()
     * after all rows are done. The callback is typed Object, so the result is cast back to the
     * collection type.
     */
    @Override
    public Collection<Map<String, Object>> searchTasksWithoutLoadingSteps(final ArchivedTaskSearchParameters params, final GroupBy groupBy) {
        return (Collection<Map<String, Object>>) jcrTemplate.execute(new JcrCallback<Object>() {
            @Override
            public Collection<Map<String, Object>> doInJcr(Session session) throws RepositoryException {
                RowIterator iterator = executeJcrQuery(session, params).getRows();
                while (iterator.hasNext()) {
                    Node taskNode = iterator.nextRow().getNode("task");
                    groupBy.process(toTaskWithoutSteps(taskNode));

                }
                return groupBy.getResult();
            }
        });
    }

    private static final Logger logger = LoggerFactory.getLogger(JcrTaskArchive.class);

    /**
     * Four slash-separated groups with greedy matching; getTask uses them as environment,
     * application, version and task id.
     */
    private static final Pattern qualifiedTaskIdPattern = Pattern.compile("^(.*)/(.*)/(.*)/(.*)$");

    /**
     * Receives tasks one at a time from the callback-based searches, inside the open JCR session.
     */
    public interface TaskCallback {
        void doWithTask(ArchivedTask task);
    }
}
