package org.apache.oozie.client.rest;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.oozie.client.WorkflowAction;
import org.apache.oozie.client.WorkflowJob;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.StringId;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * JSON bean for Workflow Job.
 */
@Entity
@Table(name = "WF_JOBS")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "bean_type", discriminatorType = DiscriminatorType.STRING)
public class JsonWorkflowJob implements WorkflowJob, JsonBean, PersistenceCapable {

    @Id
    private String id;
    @Basic
    @Column(name = "app_name")
    private String appName = null;
    @Basic
    @Column(name = "app_path")
    private String appPath = null;
    /**
     * Transient fields are not columns of WF_JOBS and are absent from pcFieldNames. They are not
     * restored when a job is loaded and must be set by the caller.
     */
    @Transient
    private String externalId = null;
    @Column(name = "conf")
    @Lob
    private String conf = null;

    @Transient
    private WorkflowJob.Status status = WorkflowJob.Status.PREP;

    @Transient
    private Date createdTime;

    @Transient
    private Date startTime;

    @Transient
    private Date endTime;

    @Transient
    private Date lastModifiedTime;

    @Basic
    @Column(name = "user_name")
    private String user = null;
    @Basic
    @Column(name = "group_name")
    private String group;
    /**
     * Defaults to 1 for a freshly constructed job. pcClearFields resets it to 0.
     */
    @Basic
    @Column(name = "run")
    private int run = 1;
    @Basic
    @Column(name = "parent_id")
    private String parentId;
    @Transient
    private String consoleUrl;

    @Transient
    // Collection of Workflow actions
    private List<? extends JsonWorkflowAction> actions = new ArrayList<JsonWorkflowAction>();

    // OpenJPA enhancement metadata; managed fields are indexed in alphabetical order
    private static int pcInheritedFieldCount;
    /**
     * Managed fields are indexed by their position in this array, in alphabetical order: appName=0
     * … id=4 … run=6, user=7. The same numbers are hard-coded in pcReplaceField, pcProvideField,
     * pcCopyField, the pcGet/pcSet accessors and pcCopyKeyFieldsFromObjectId. Adding or renaming a
     * persistent field means renumbering all of them together.
     */
    private static String[] pcFieldNames = {"appName", "appPath", "conf", "group", "id", "parentId", "run", "user"};
    /**
     * Parallel to pcFieldNames. Entry i is the Java type of field i, so run is the only int.
     */
    private static Class[] pcFieldTypes = {String.class, String.class, String.class, String.class, String.class,
            String.class, int.class, String.class};
    /**
     * One flag entry per managed field. This array must stay the same length as pcFieldNames.
     */
    private static byte[] pcFieldFlags = {26, 26, 26, 26, 26, 26, 26, 26};
    /**
     * Never assigned in this class, so it stays null. pcInheritedFieldCount also stays 0, which
     * makes absolute and relative field indices equal.
     */
    private static Class pcPCSuperclass;
    /**
     * A null state manager means the instance is not managed. Every pc accessor then reads or
     * writes the plain field directly.
     */
    protected transient StateManager pcStateManager;
    private transient Object pcDetachedState;

    static {
        // Runs once at class load and hands OpenJPA the field metadata plus a prototype instance.
        // That prototype is built by the normal constructor, so it carries the field initializers
        // (status PREP, run 1, empty actions).
        PCRegistry.register(JsonWorkflowJob.class, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
                "JsonWorkflowJob", new JsonWorkflowJob());
    }

    /**
     * Returns a JSONObject that represents the Workflow Job.
     *
     * @param timeZoneId time zone for dates in the JSON object.
     *
     * @return the JSONObject that represents the Workflow Job.
     */
    @Override
    @SuppressWarnings("unchecked")
    public JSONObject toJSONObject(String timeZoneId) {
        JSONObject json = new JSONObject();

        json.put("appPath", getAppPath());
        json.put("appName", getAppName());
        json.put("id", getId());
        json.put("externalId", getExternalId());
        json.put("parentId", getParentId());
        json.put("conf", getConf());
        // Status must be non-null here. setStatus(null) makes this call throw a
        // NullPointerException.
        json.put("status", getStatus().toString());
        json.put("lastModTime", JsonUtils.formatDateRfc822(getLastModifiedTime(), timeZoneId));
        json.put("createdTime", JsonUtils.formatDateRfc822(getCreatedTime(), timeZoneId));
        json.put("startTime", JsonUtils.formatDateRfc822(getStartTime(), timeZoneId));
        json.put("endTime", JsonUtils.formatDateRfc822(getEndTime(), timeZoneId));
        json.put("user", getUser());
        json.put("group", getGroup());
        json.put("acl", getAcl());
        // Stored as a long, the same type json-simple produces when it parses an integer, so a
        // round trip keeps the type.
        json.put("run", (long) getRun());
        json.put("consoleUrl", getConsoleUrl());

        // actions is never null: it starts as an empty list and setActions replaces null with an
        // empty list.
        json.put("actions", JsonWorkflowAction.toJSONArray(actions, timeZoneId));
        // Embeds the same text as toString(), so a change to toString's format also changes this
        // JSON value.
        json.put("toString", toString());
        return json;
    }

    /**
     * Returns a JSONObject that represents the Workflow Job.
     *
     * @return the JSONObject that represents the Workflow Job.
     */
    @Override
    public JSONObject toJSONObject() {
        // The no-argument form always formats dates in GMT.
        return toJSONObject("GMT");
    }

    /**
     * Return the workflow application path.
     *
     * @return the workflow application path, can be <code>null</code> if not available.
     */
    @Override
    public String getAppPath() {
        return pcGetappPath(this);
    }

    /**
     * Set the workflow application path.
     *
     * @param appPath the workflow application path.
     */
    public void setAppPath(String appPath) {
        pcSetappPath(this, appPath);
    }

    /**
     * Return the workflow application name.
     *
     * @return the workflow application name.
     */
    @Override
    public String getAppName() {
        return pcGetappName(this);
    }

    /**
     * Set the workflow application name.
     *
     * @param appName the workflow application name.
     */
    public void setAppName(String appName) {
        pcSetappName(this, appName);
    }

    /**
     * Return the workflow instance ID.
     *
     * @return the workflow instance ID.
     */
    @Override
    public String getId() {
        return pcGetid(this);
    }

    /**
     * Set the workflow instance ID.
     *
     * @param id the workflow instance ID.
     */
    public void setId(String id) {
        pcSetid(this, id);
    }

    /**
     * Set the external ID for this workflow.
     *
     * @param externalId the external ID.
     */
    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    /**
     * Return the external ID for this workflow.
     *
     * @return the external ID.
     */
    public String getExternalId() {
        return externalId;
    }

    /**
     * Return the workflow configuration in XML.
     *
     * @return the workflow configuration in XML.
     */
    @Override
    public String getConf() {
        return pcGetconf(this);
    }

    /**
     * Set the workflow configuration.
     *
     * @param conf the workflow configuration.
     */
    public void setConf(String conf) {
        pcSetconf(this, conf);
    }

    /**
     * Return the workflow instance status.
     *
     * @return the workflow instance status.
     */
    @Override
    public WorkflowJob.Status getStatus() {
        return status;
    }

    /**
     * Set the workflow status.
     *
     * @param status the workflow status.
     */
    public void setStatus(WorkflowJob.Status status) {
        this.status = status;
    }

    /**
     * Return the time the workflow instance was last modified.
     *
     * @return the workflow instance last modified time.
     */
    @Override
    public Date getLastModifiedTime() {
        return lastModifiedTime;
    }

    /**
     * Set the workflow last modified time.
     *
     * @param lastModTime the workflow last modified time.
     */
    public void setLastModifiedTime(Date lastModTime) {
        this.lastModifiedTime = lastModTime;
    }

    /**
     * Return the workflow instance created time.
     *
     * @return the workflow instance created time.
     */
    @Override
    public Date getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    /**
     * Return the workflow instance end time.
     *
     * @return the workflow instance end time.
     */
    @Override
    public Date getEndTime() {
        return endTime;
    }

    /**
     * Set the workflow end time.
     *
     * @param endTime the workflow end time.
     */
    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    /**
     * Return the user that submitted the workflow instance.
     *
     * @return the user that submitted the workflow instance.
     */
    @Override
    public String getUser() {
        return pcGetuser(this);
    }

    /**
     * Set the workflow user.
     *
     * @param user the workflow user.
     */
    public void setUser(String user) {
        pcSetuser(this, user);
    }

    /**
     * Return the group for the workflow job, which also serves as its ACL.
     *
     * @return The workflow group.
     */
    @Override
    public String getGroup() {
        return pcGetgroup(this);
    }

    @Override
    public String getAcl() {
        // The ACL is the group value itself, so changing the group changes who the ACL names.
        return getGroup();
    }

    /**
     * Set the workflow group.
     *
     * @param group the workflow group.
     */
    public void setGroup(String group) {
        pcSetgroup(this, group);
    }

    /**
     * Get the run number.
     *
     * @return the run number.
     */
    public int getRun() {
        return pcGetrun(this);
    }

    /**
     * Set the run number.
     *
     * @param run the run number.
     */
    public void setRun(int run) {
        pcSetrun(this, run);
    }

    /**
     * Return the Oozie Console URL for this job.
     *
     * @return the Oozie Console URL for this job.
     */
    @Override
    public String getConsoleUrl() {
        return consoleUrl;
    }

    /**
     * Get the parent's ID for this rerun.
     *
     * @return the parent ID, or null if not a rerun.
     */
    public String getParentId() {
        return pcGetparentId(this);
    }

    /**
     * Set the parent ID.
     *
     * @param parentId the parent ID.
     */
    public void setParentId(String parentId) {
        pcSetparentId(this, parentId);
    }

    /**
     * Set the console URL.
     *
     * @param consoleUrl the consoleUrl.
     */
    public void setConsoleUrl(String consoleUrl) {
        this.consoleUrl = consoleUrl;
    }

    /**
     * Return the list of {@link WorkflowAction}s of the workflow job.
     *
     * @return the list of {@link WorkflowAction}s for the workflow.
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<WorkflowAction> getActions() {
        // Unchecked cast of the stored list itself, not a copy. Changes made through it affect
        // this job, and toJSONObject expects every element to still be a JsonWorkflowAction.
        return (List<WorkflowAction>) (List<? extends WorkflowAction>) actions;
    }

    /**
     * Set the workflow actions.
     *
     * @param nodes the workflow actions.
     */
    public void setActions(List<? extends JsonWorkflowAction> nodes) {
        // Stored by reference. Null becomes an empty list so toJSONObject can always iterate it.
        this.actions = (nodes != null) ? nodes : new ArrayList<JsonWorkflowAction>();
    }

    /**
     * Overridden implementation for the Workflow Job. The workflow job string representation includes the job id and
     * job status.
     *
     * @return the job string representation.
     */
    @Override
    public String toString() {
        // Uses the getters, so on a managed instance reading the id notifies the state manager.
        return MessageFormat.format("Workflow id[{0}] status[{1}]", getId(), getStatus());
    }

    /**
     * Convert a Collection of WorkflowJob to a JSONArray.
     *
     * @param workflows Collection of workflows.
     * @param timeZoneId time zone to use for the dates in the JSONObjects.
     * @return the corresponding JSONArray for the collection.
     */
    @SuppressWarnings("unchecked")
    public static JSONArray toJSONArray(List<? extends JsonWorkflowJob> workflows, String timeZoneId) {
        JSONArray array = new JSONArray();
        // A null list gives an empty array. A null element inside the list would throw a
        // NullPointerException.
        if (workflows != null) {
            for (JsonWorkflowJob node : workflows) {
                array.add(node.toJSONObject(timeZoneId));
            }
        }
        return array;
    }

    public int pcGetEnhancementContractVersion() {
        return 1468245;
    }

    /**
     * Resets only the eight managed fields. Transient fields such as status and actions keep their
     * initializer values.
     */
    protected void pcClearFields() {
        appName = null;
        appPath = null;
        conf = null;
        group = null;
        id = null;
        parentId = null;
        run = 0;
        user = null;
    }

    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clearFields) {
        // The new instance is built by the constructor first, so clearFields only decides whether
        // managed fields keep their initializer values.
        JsonWorkflowJob job = new JsonWorkflowJob();
        if (clearFields) {
            job.pcClearFields();
        }
        job.pcStateManager = sm;
        // The oid must be a StringId. Any other type fails the cast here after the state manager
        // has already been attached.
        job.pcCopyKeyFieldsFromObjectId(oid);
        return job;
    }

    public PersistenceCapable pcNewInstance(StateManager sm, boolean clearFields) {
        JsonWorkflowJob job = new JsonWorkflowJob();
        if (clearFields) {
            job.pcClearFields();
        }
        job.pcStateManager = sm;
        return job;
    }

    protected static int pcGetManagedFieldCount() {
        // Must equal the length of pcFieldNames and the number of switch cases.
        return 8;
    }

    public void pcReplaceField(int fieldIndex) {
        // Callers pass absolute indices, and the subclass-relative index selects the field. With
        // no inherited fields both are equal.
        int relativeIndex = fieldIndex - pcInheritedFieldCount;
        if (relativeIndex < 0) {
            throw new IllegalArgumentException();
        }
        // Case numbers are positions in pcFieldNames. An index outside 0..7 throws an
        // IllegalArgumentException.
        switch (relativeIndex) {
            case 0:
                appName = pcStateManager.replaceStringField(this, fieldIndex);
                return;
            case 1:
                appPath = pcStateManager.replaceStringField(this, fieldIndex);
                return;
            case 2:
                conf = pcStateManager.replaceStringField(this, fieldIndex);
                return;
            case 3:
                group = pcStateManager.replaceStringField(this, fieldIndex);
                return;
            case 4:
                id = pcStateManager.replaceStringField(this, fieldIndex);
                return;
            case 5:
                parentId = pcStateManager.replaceStringField(this, fieldIndex);
                return;
            case 6:
                run = pcStateManager.replaceIntField(this, fieldIndex);
                return;
            case 7:
                user = pcStateManager.replaceStringField(this, fieldIndex);
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Indices are applied one at a time. If one is invalid, the fields before it are already
     * replaced when the exception is thrown.
     */
    public void pcReplaceFields(int[] fieldIndices) {
        for (int i = 0; i < fieldIndices.length; i++) {
            pcReplaceField(fieldIndices[i]);
        }
    }

    public void pcProvideField(int fieldIndex) {
        int relativeIndex = fieldIndex - pcInheritedFieldCount;
        if (relativeIndex < 0) {
            throw new IllegalArgumentException();
        }
        switch (relativeIndex) {
            case 0:
                pcStateManager.providedStringField(this, fieldIndex, appName);
                return;
            case 1:
                pcStateManager.providedStringField(this, fieldIndex, appPath);
                return;
            case 2:
                pcStateManager.providedStringField(this, fieldIndex, conf);
                return;
            case 3:
                pcStateManager.providedStringField(this, fieldIndex, group);
                return;
            case 4:
                pcStateManager.providedStringField(this, fieldIndex, id);
                return;
            case 5:
                pcStateManager.providedStringField(this, fieldIndex, parentId);
                return;
            case 6:
                pcStateManager.providedIntField(this, fieldIndex, run);
                return;
            case 7:
                pcStateManager.providedStringField(this, fieldIndex, user);
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    public void pcProvideFields(int[] fieldIndices) {
        for (int i = 0; i < fieldIndices.length; i++) {
            pcProvideField(fieldIndices[i]);
        }
    }

    protected void pcCopyField(JsonWorkflowJob job, int fieldIndex) {
        int relativeIndex = fieldIndex - pcInheritedFieldCount;
        if (relativeIndex < 0) {
            throw new IllegalArgumentException();
        }
        switch (relativeIndex) {
            case 0:
                appName = job.appName;
                return;
            case 1:
                appPath = job.appPath;
                return;
            case 2:
                conf = job.conf;
                return;
            case 3:
                group = job.group;
                return;
            case 4:
                id = job.id;
                return;
            case 5:
                parentId = job.parentId;
                return;
            case 6:
                run = job.run;
                return;
            case 7:
                user = job.user;
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    public void pcCopyFields(Object source, int[] fieldIndices) {
        // A source of another type throws a ClassCastException before any field is copied.
        JsonWorkflowJob job = (JsonWorkflowJob) source;
        // Copying is only allowed between instances sharing one state manager. This check runs
        // first, so two unmanaged instances pass it and are then rejected below.
        if (job.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fieldIndices.length; i++) {
            pcCopyField(job, fieldIndices[i]);
        }
    }

    public Object pcGetGenericContext() {
        if (pcStateManager == null) {
            return null;
        }
        return pcStateManager.getGenericContext();
    }

    public Object pcFetchObjectId() {
        if (pcStateManager == null) {
            return null;
        }
        return pcStateManager.fetchObjectId();
    }

    public boolean pcIsDeleted() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isDeleted();
    }

    public boolean pcIsDirty() {
        if (pcStateManager == null) {
            return false;
        }
        StateManager sm = pcStateManager;
        // Gives the redefinition helper a chance to detect field changes before the dirty flag is
        // read.
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
    }

    public boolean pcIsNew() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isNew();
    }

    public boolean pcIsPersistent() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.serializing();
    }

    public void pcDirty(String fieldName) {
        if (pcStateManager == null) {
            return;
        }
        pcStateManager.dirty(fieldName);
    }

    public StateManager pcGetStateManager() {
        return pcStateManager;
    }

    public Object pcGetVersion() {
        if (pcStateManager == null) {
            return null;
        }
        return pcStateManager.getVersion();
    }

    public void pcReplaceStateManager(StateManager sm) throws SecurityException {
        if (pcStateManager != null) {
            // An existing manager decides what replaces it, and its returned value becomes the new
            // manager. The argument is used directly only when none is attached.
            pcStateManager = pcStateManager.replaceStateManager(sm);
            return;
        }
        pcStateManager = sm;
    }

    public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object oid) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object oid) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object oid) {
        StringId stringId = (StringId) oid;
        // Index 4 is id's position in pcFieldNames. It must move if the field order changes.
        consumer.storeStringField(4 + pcInheritedFieldCount, stringId.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object oid) {
        // Writes the key field directly, without notifying any state manager.
        id = ((StringId) oid).getId();
    }

    public Object pcNewObjectIdInstance(Object key) {
        return new StringId(JsonWorkflowJob.class, (String) key);
    }

    public Object pcNewObjectIdInstance() {
        // Reads the id field directly rather than through pcGetid, so no field access is reported.
        // A null id yields a StringId holding null.
        return new StringId(JsonWorkflowJob.class, id);
    }

    private static final String pcGetappName(JsonWorkflowJob job) {
        if (job.pcStateManager == null) {
            return job.appName;
        }
        // Reporting the access lets the state manager load or track the field before its value is
        // returned.
        job.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return job.appName;
    }

    private static final void pcSetappName(JsonWorkflowJob job, String appName) {
        if (job.pcStateManager == null) {
            job.appName = appName;
            return;
        }
        // When managed, the field is not written here. The old and new values go to the state
        // manager, which is then responsible for storing the new value. The same pattern applies
        // to every pcSet method below.
        job.pcStateManager.settingStringField(job, pcInheritedFieldCount + 0, job.appName, appName,
                StateManager.SET_USER);
    }

    private static final String pcGetappPath(JsonWorkflowJob job) {
        if (job.pcStateManager == null) {
            return job.appPath;
        }
        job.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return job.appPath;
    }

    private static final void pcSetappPath(JsonWorkflowJob job, String appPath) {
        if (job.pcStateManager == null) {
            job.appPath = appPath;
            return;
        }
        job.pcStateManager.settingStringField(job, pcInheritedFieldCount + 1, job.appPath, appPath,
                StateManager.SET_USER);
    }

    private static final String pcGetconf(JsonWorkflowJob job) {
        if (job.pcStateManager == null) {
            return job.conf;
        }
        job.pcStateManager.accessingField(pcInheritedFieldCount + 2);
        return job.conf;
    }

    private static final void pcSetconf(JsonWorkflowJob job, String conf) {
        if (job.pcStateManager == null) {
            job.conf = conf;
            return;
        }
        job.pcStateManager.settingStringField(job, pcInheritedFieldCount + 2, job.conf, conf, StateManager.SET_USER);
    }

    private static final String pcGetgroup(JsonWorkflowJob job) {
        if (job.pcStateManager == null) {
            return job.group;
        }
        job.pcStateManager.accessingField(pcInheritedFieldCount + 3);
        return job.group;
    }

    private static final void pcSetgroup(JsonWorkflowJob job, String group) {
        if (job.pcStateManager == null) {
            job.group = group;
            return;
        }
        job.pcStateManager.settingStringField(job, pcInheritedFieldCount + 3, job.group, group, StateManager.SET_USER);
    }

    private static final String pcGetid(JsonWorkflowJob job) {
        if (job.pcStateManager == null) {
            return job.id;
        }
        job.pcStateManager.accessingField(pcInheritedFieldCount + 4);
        return job.id;
    }

    private static final void pcSetid(JsonWorkflowJob job, String id) {
        if (job.pcStateManager == null) {
            job.id = id;
            return;
        }
        job.pcStateManager.settingStringField(job, pcInheritedFieldCount + 4, job.id, id, StateManager.SET_USER);
    }

    private static final String pcGetparentId(JsonWorkflowJob job) {
        if (job.pcStateManager == null) {
            return job.parentId;
        }
        job.pcStateManager.accessingField(pcInheritedFieldCount + 5);
        return job.parentId;
    }

    private static final void pcSetparentId(JsonWorkflowJob job, String parentId) {
        if (job.pcStateManager == null) {
            job.parentId = parentId;
            return;
        }
        job.pcStateManager.settingStringField(job, pcInheritedFieldCount + 5, job.parentId, parentId,
                StateManager.SET_USER);
    }

    private static final int pcGetrun(JsonWorkflowJob job) {
        if (job.pcStateManager == null) {
            return job.run;
        }
        job.pcStateManager.accessingField(pcInheritedFieldCount + 6);
        return job.run;
    }

    private static final void pcSetrun(JsonWorkflowJob job, int run) {
        if (job.pcStateManager == null) {
            job.run = run;
            return;
        }
        // int counterpart of settingStringField, matching run's int type in pcFieldTypes.
        job.pcStateManager.settingIntField(job, pcInheritedFieldCount + 6, job.run, run, StateManager.SET_USER);
    }

    private static final String pcGetuser(JsonWorkflowJob job) {
        if (job.pcStateManager == null) {
            return job.user;
        }
        job.pcStateManager.accessingField(pcInheritedFieldCount + 7);
        return job.user;
    }

    private static final void pcSetuser(JsonWorkflowJob job, String user) {
        if (job.pcStateManager == null) {
            job.user = user;
            return;
        }
        job.pcStateManager.settingStringField(job, pcInheritedFieldCount + 7, job.user, user, StateManager.SET_USER);
    }

    public Boolean pcIsDetached() {
        if (pcStateManager != null) {
            if (pcStateManager.isDetached()) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
        // The DESERIALIZED marker does not count as detached state. Only a real detached-state
        // object answers TRUE here.
        if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
            return Boolean.TRUE;
        }
        // without a state manager or detached state the answer is unknown
        if (!pcisDetachedStateDefinitive()) {
            // With no state manager and no detached state, the result is null (unknown), not
            // FALSE.
            return null;
        }
        return Boolean.FALSE;
    }

    private boolean pcisDetachedStateDefinitive() {
        // Always false, so pcIsDetached returns null instead of FALSE for a plain unmanaged
        // instance.
        return false;
    }

    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    public void pcSetDetachedState(Object detachedState) {
        this.pcDetachedState = detachedState;
    }

}
