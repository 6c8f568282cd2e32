/*
 * Represents a bundle job as an OpenJPA persistence-capable entity that can also render itself as
 * a JSON object for REST responses. Eight fields (appName, appPath, conf, externalId, group, id,
 * timeOut, user) are managed by the persistence layer, and the public getters and setters reach
 * them through static pcGet/pcSet helpers. Each helper touches the field directly when no
 * StateManager is attached and otherwise routes the access through that manager. The other fields
 * are transient plain values. The static initializer registers the field metadata with PCRegistry,
 * and every managed field is addressed by its position in pcFieldNames plus pcInheritedFieldCount.
 */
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
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.oozie.client.BundleJob;
import org.apache.oozie.client.CoordinatorJob;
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
 * Only the non-Transient fields are mapped to BUNDLE_JOBS, so status, the five times, timeUnit,
 * consoleUrl, pending and the coordinator list are not restored by persistence and must be set by
 * other code after loading.
 */
@Entity
@Table(name = "BUNDLE_JOBS")
@DiscriminatorColumn(name = "bean_type", discriminatorType = DiscriminatorType.STRING)
public class JsonBundleJob implements BundleJob, JsonBean, PersistenceCapable {
    
    /**
     * Primary key, managed field index 5; its object id form is a StringId built by
     * pcNewObjectIdInstance.
     */
    @Id
    private String id;
    @Basic
    @Column(name = "app_path")
    private String appPath = null;
    @Basic
    @Column(name = "app_name")
    private String appName = null;
    @Basic
    @Column(name = "external_id")
    private String externalId = null;
    /**
     * Stored as a LOB column, so the configuration text is not limited to an ordinary column
     * length.
     */
    @Column(name = "conf")
    @Lob()
    private String conf = null;
    /**
     * Starts as PREP on every new instance; toJSONObject calls toString on it, so it must not be
     * set to null.
     */
    @Transient
    private Status status = Status.PREP;
    @Transient
    private Date kickoffTime;
    @Transient
    private Date startTime;
    @Transient
    private Date endTime;
    @Transient
    private Date pauseTime;
    @Transient
    private Date createdTime;
    /**
     * Starts as MINUTE; like status, it must stay non-null for toJSONObject.
     */
    @Transient
    private Timeunit timeUnit = Timeunit.MINUTE;
    /**
     * The only managed field that is not a String, index 6, so it goes through the int variants
     * settingIntField, replaceIntField and providedIntField.
     */
    @Basic
    @Column(name = "time_out")
    private int timeOut = 0;
    @Basic
    @Column(name = "user_name")
    private String user = null;
    @Basic
    @Column(name = "group_name")
    private String group = null;
    @Transient
    private String consoleUrl;
    /**
     * Toggled between 1 and 0 by setPending and resetPending.
     */
    @Transient
    private int pending = 0;
    /**
     * Starts as an empty list, and setCoordJobs swaps null for a new empty list, so toJSONObject
     * always gets a non-null list.
     */
    @Transient
    private List<? extends JsonCoordinatorJob> coordJobs = new ArrayList<JsonCoordinatorJob>();

    /**
     * Left at its default of 0, so the absolute field numbers seen by the state manager equal the
     * local indexes 0 to 7.
     */
    private static int pcInheritedFieldCount;
    /**
     * Position in this array is the field index used by every helper and switch; the names are in
     * alphabetical order, not declaration order.
     */
    private static String[] pcFieldNames;
    private static Class[] pcFieldTypes;
    private static byte[] pcFieldFlags;
    /**
     * Left null and passed that way to PCRegistry.register.
     */
    private static Class pcPCSuperclass;
    /**
     * Null while the object is unmanaged; when set, reads and writes of the managed fields are
     * reported to it.
     */
    protected transient StateManager pcStateManager;
    /**
     * Read back by pcIsDetached when no state manager is attached.
     */
    private transient Object pcDetachedState;

    static {
        // The order here must match pcFieldTypes, pcFieldFlags and the case numbers in
        // pcCopyField, pcReplaceField and pcProvideField.
        pcFieldNames = new String[] { "appName", "appPath", "conf", "externalId", "group", "id", "timeOut", "user" };

        // Integer.TYPE is the primitive int type, matching timeOut at index 6.
        pcFieldTypes = new Class[] { String.class, String.class, String.class, String.class, String.class, String.class, Integer.TYPE, String.class };

        // One flag byte per managed field, in the same order as pcFieldNames.
        pcFieldFlags = new byte[] { 26, 26, 26, 26, 26, 26, 26, 26 };

        // Runs once when the class is loaded, so the metadata is registered before any instance is
        // persisted; a fresh instance is passed along with the arrays.
        PCRegistry.register(JsonBundleJob.class, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "JsonBundleJob", new JsonBundleJob());
    }

    /**
     * Delegates with GMT, so callers that give no zone get every time formatted in GMT.
     */
    @Override
    public JSONObject toJSONObject() {
        return toJSONObject("GMT");
    }

    /**
     * Converts a <code>BundleJob</code> into a JSONObject.
     *
     * @param timeZoneId time zone for the times in the JSON object.
     * @return the corresponding JSONObject
     */
    @SuppressWarnings("unchecked")
    @Override
    public JSONObject toJSONObject(String timeZoneId) {
        // Persistent values are read through the pcGet helpers so an attached state manager sees
        // each access, while transient values come from their plain getters. Each date is
        // formatted in the given zone, and the coordinator array is built with that same zone.
        JSONObject json = new JSONObject();
        json.put("bundleJobPath", pcGetappPath(this));
        json.put("bundleJobName", pcGetappName(this));
        json.put("bundleJobId", pcGetid(this));
        json.put("bundleExternalId", pcGetexternalId(this));
        json.put("conf", pcGetconf(this));
        // A null status would throw a NullPointerException here; timeUnit on the next line has the
        // same precondition.
        json.put("status", getStatus().toString());
        json.put("timeUnit", getTimeUnit().toString());
        json.put("timeOut", pcGettimeOut(this));
        json.put("kickoffTime", JsonUtils.formatDateRfc822(getKickoffTime(), timeZoneId));
        json.put("startTime", JsonUtils.formatDateRfc822(getStartTime(), timeZoneId));
        json.put("endTime", JsonUtils.formatDateRfc822(getEndTime(), timeZoneId));
        json.put("pauseTime", JsonUtils.formatDateRfc822(getPauseTime(), timeZoneId));
        json.put("createdTime", JsonUtils.formatDateRfc822(getCreatedTime(), timeZoneId));
        json.put("user", getUser());
        json.put("group", getGroup());
        // Carries the same value as the group key written on the line above, because getAcl
        // returns getGroup.
        json.put("acl", getAcl());
        json.put("consoleUrl", getConsoleUrl());
        // Never null, since coordJobs is either its initial empty list or the non-null value kept
        // by setCoordJobs.
        json.put("bundleCoordJobs", JsonCoordinatorJob.toJSONArray(coordJobs, timeZoneId));
        // Embeds the short form from toString, for example "Bundle id[abc] status[RUNNING]".
        json.put("toString", this.toString());
        return json;
    }

    /**
     * Return the application name for the bundle job
     *
     * @return application name
     */
    @Override
    public String getAppName() {
        return pcGetappName(this);
    }

    /**
     * Return the application path for the bundle job
     *
     * @return the application path
     */
    @Override
    public String getAppPath() {
        return pcGetappPath(this);
    }

    /**
     * Return the configuration for the bundle job
     *
     * @return job configuration
     */
    public String getConf() {
        return pcGetconf(this);
    }

    /**
     * Return the console URL for the bundle job.
     *
     * @return the console URL for the bundle job.
     */
    public String getConsoleUrl() {
        return consoleUrl;
    }

    /**
     * Return the list of coordinator jobs for the bundle job
     *
     * @return the list of coordinator jobs.
     */
    public List<CoordinatorJob> getCoordinators() {
        // The double cast widens the wildcard list to the interface type without copying, so the
        // caller receives the field's own list.
        return (List<CoordinatorJob>) (List<? extends CoordinatorJob>) coordJobs;
    }

    /**
     * Return the end time for the bundle job.
     *
     * @return the end time for the bundle job.
     */
    public Date getEndTime() {
        return endTime;
    }

    /**
     * Return the group for the bundle job.
     *
     * @return group for the bundle job.
     * @deprecated Use {@link #getAcl()}
     */
    @Deprecated
    public String getGroup() {
        return pcGetgroup(this);
    }

    /**
     * Return the ACL configuration the bundle job
     *
     * @return job ACL configuration
     */
    public String getAcl() {
        // Reads through getGroup, so ACL and group always report the same stored group_name value.
        return getGroup();
    }

    /**
     * Return the bundle Id.
     *
     * @return the bundle Id
     */
    @Override
    public String getId() {
        return pcGetid(this);
    }

    /**
     * Return the bundle kickoff time.
     *
     * @return the bundle kickoff time.
     */
    public Date getKickoffTime() {
        return kickoffTime;
    }

    /**
     * Return the bundle status
     *
     * @return the bundle status
     */
    @Override
    public Status getStatus() {
        return status;
    }

    /**
     * Get timeunit
     *
     * @return Timeunit timeunit
     */
    public Timeunit getTimeUnit() {
        return timeUnit;
    }

    /**
     * Return the timeout of the bundle job
     *
     * @return the timeout of the bundle job
     */
    public int getTimeout() {
        return pcGettimeOut(this);
    }

    /**
     * Return the user Id
     *
     * @return the user Id
     */
    public String getUser() {
        return pcGetuser(this);
    }

    /**
     * Set the bundle job Id.
     *
     * @param id bundle job Id.
     */
    public void setId(String id) {
        pcSetid(this, id);
    }

    /**
     * Set the bundle application path.
     *
     * @param bundlePath bundle application path.
     */
    public void setAppPath(String bundlePath) {
        pcSetappPath(this, bundlePath);
    }

    /**
     * Set the bundle aplication name.
     *
     * @param bundleName bundle application name.
     */
    public void setAppName(String bundleName) {
        pcSetappName(this, bundleName);
    }

    public String getExternalId() {
        return pcGetexternalId(this);
    }

    public void setExternalId(String externalId) {
        pcSetexternalId(this, externalId);
    }

    /**
     * Set the job configuration.
     *
     * @param conf job configuration.
     */
    public void setConf(String conf) {
        pcSetconf(this, conf);
    }

    /**
     * Set the job status.
     *
     * @param status job status.
     */
    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Set the job kickoff time.
     *
     * @param kickoffTime job kickoff time.
     */
    public void setKickoffTime(Date kickoffTime) {
        this.kickoffTime = kickoffTime;
    }

    /**
     * Set the job start time.
     *
     * @param startTime job start time.
     */
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    /**
     * Set the job end time.
     *
     * @param endTime job end time.
     */
    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    /**
     * Return the bundle pause time.
     * @return the bundle pause time.
     */
    public Date getPauseTime() {
        return pauseTime;
    }

    /**
     * Set the bundle pause time
     * @param pauseTime pause time.
     */
    public void setPauseTime(Date pauseTime) {
        this.pauseTime = pauseTime;
    }

    /**
     * Return the bundle created time
     * @return the bundle created time
     */
    public Date getCreatedTime() {
        return createdTime;
    }

    /**
     * Set the bundle created time
     * @param createdTime createdTime  time
     */
    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    /**
     * Set the timeunit parameter of the job
     *
     * @param timeUnit timeunit of a job.
     */
    public void setTimeUnit(Timeunit timeUnit) {
        this.timeUnit = timeUnit;
    }

    /**
     * Set the timeout for the job.
     *
     * @param timeOut timeout for the job.
     */
    public void setTimeOut(int timeOut) {
        pcSettimeOut(this, timeOut);
    }

    /**
     * Set the username to the job.
     *
     * @param user username.
     */
    public void setUser(String user) {
        pcSetuser(this, user);
    }

    /**
     * Set the job group.
     *
     * @param group job group.
     */
    public void setGroup(String group) {
        pcSetgroup(this, group);
    }

    /**
     * Set the job console URL.
     *
     * @param consoleUrl job console URL.
     */
    public void setConsoleUrl(String consoleUrl) {
        this.consoleUrl = consoleUrl;
    }

    /**
     * Set the list of Coordinator jobs to the Bundle job.
     *
     * @param coordJobs coordinator jobs.
     */
    public void setCoordJobs(List<? extends JsonCoordinatorJob> coordJobs) {
        // A null argument becomes a new empty list, which keeps the field non-null for
        // toJSONObject and getCoordinators.
        this.coordJobs = ((coordJobs != null) ? coordJobs : new ArrayList<JsonCoordinatorJob>());
    }

    /**
     * Converts a list of <code>BundleJob</code>s into a JSONArray.
     *
     * @param applications list of <code>BundleJob</code>s.
     * @param timeZoneId value for the time zone
     * @return the corresponding JSON array.
     */
    @SuppressWarnings("unchecked")
    public static JSONArray toJSONArray(List<? extends JsonBundleJob> applications, String timeZoneId) {
        // A null list yields an empty array rather than an exception; each element is converted
        // with the same zone.
        JSONArray array = new JSONArray();
        if (applications != null) {
            for (JsonBundleJob app : applications) {
                array.add(app.toJSONObject(timeZoneId));
            }
        }
        return array;
    }

    @Override
    public Date getStartTime() {
        return startTime;
    }

    public void setPending() {
        this.pending = 1;
    }

    public void resetPending() {
        this.pending = 0;
    }

    /**
     * Return the bundle job information.
     *
     * @return bundle job id and status.
     */
    @Override
    public String toString() {
        // Uses getId, so when managed the id read is reported to the state manager like any other
        // access.
        return MessageFormat.format("Bundle id[{0}] status[{1}]", getId(), getStatus());
    }

    /**
     * Builds an instance for the state manager, optionally resets its managed fields, attaches sm,
     * then sets id from oid. The oid must be a StringId, or the cast in
     * pcCopyKeyFieldsFromObjectId fails.
     */
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        JsonBundleJob result = new JsonBundleJob();
        if (clear)
            result.pcClearFields();
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    /**
     * Same as the other overload but leaves id unset, because no object id is given.
     */
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        JsonBundleJob result = new JsonBundleJob();
        if (clear)
            result.pcClearFields();
        result.pcStateManager = sm;
        return result;
    }

    /**
     * Applies pcReplaceField to each number in turn, so any out-of-range number throws partway
     * through after the earlier fields are already replaced.
     */
    public void pcReplaceFields(int[] fieldNumbers) {
        for (int i = 0; i < fieldNumbers.length; i++)
            pcReplaceField(fieldNumbers[i]);
    }

    /**
     * Resets only the eight managed fields to Java defaults; transient fields such as status
     * (PREP) and timeUnit (MINUTE) keep their values.
     */
    protected void pcClearFields() {
        appName = null;
        appPath = null;
        conf = null;
        externalId = null;
        group = null;
        id = null;
        timeOut = 0;
        user = null;
    }

    /**
     * Unmanaged objects return the raw field. Managed ones first call accessingField with the
     * absolute index, here 0 for appName, so the state manager can act before the value is read.
     */
    private static final String pcGetappName(JsonBundleJob x) {
        if (x.pcStateManager == null)
            return x.appName;
        x.pcStateManager.accessingField(0 + pcInheritedFieldCount);
        return x.appName;
    }

    /**
     * When managed, the field is not assigned here; the old and new values go to
     * settingStringField with SET_USER, so the change is left to the state manager.
     */
    private static final void pcSetappName(JsonBundleJob x, String val) {
        if (x.pcStateManager == null)
            x.appName = val;
        else
            x.pcStateManager.settingStringField(x, 0 + pcInheritedFieldCount, x.appName, val, StateManager.SET_USER);
    }

    /**
     * Same read pattern as pcGetappName, for index 1.
     */
    private static final String pcGetappPath(JsonBundleJob x) {
        if (x.pcStateManager == null)
            return x.appPath;
        x.pcStateManager.accessingField(1 + pcInheritedFieldCount);
        return x.appPath;
    }

    /**
     * Same write pattern as pcSetappName, for index 1.
     */
    private static final void pcSetappPath(JsonBundleJob x, String val) {
        if (x.pcStateManager == null)
            x.appPath = val;
        else
            x.pcStateManager.settingStringField(x, 1 + pcInheritedFieldCount, x.appPath, val, StateManager.SET_USER);
    }

    /**
     * Read helper for conf, index 2.
     */
    private static final String pcGetconf(JsonBundleJob x) {
        if (x.pcStateManager == null)
            return x.conf;
        x.pcStateManager.accessingField(2 + pcInheritedFieldCount);
        return x.conf;
    }

    /**
     * Write helper for conf, index 2.
     */
    private static final void pcSetconf(JsonBundleJob x, String val) {
        if (x.pcStateManager == null)
            x.conf = val;
        else
            x.pcStateManager.settingStringField(x, 2 + pcInheritedFieldCount, x.conf, val, StateManager.SET_USER);
    }

    /**
     * Read helper for externalId, index 3.
     */
    private static final String pcGetexternalId(JsonBundleJob x) {
        if (x.pcStateManager == null)
            return x.externalId;
        x.pcStateManager.accessingField(3 + pcInheritedFieldCount);
        return x.externalId;
    }

    /**
     * Write helper for externalId, index 3.
     */
    private static final void pcSetexternalId(JsonBundleJob x, String val) {
        if (x.pcStateManager == null)
            x.externalId = val;
        else
            x.pcStateManager.settingStringField(x, 3 + pcInheritedFieldCount, x.externalId, val, StateManager.SET_USER);
    }

    /**
     * Read helper for group, index 4; getGroup and getAcl both end here.
     */
    private static final String pcGetgroup(JsonBundleJob x) {
        if (x.pcStateManager == null)
            return x.group;
        x.pcStateManager.accessingField(4 + pcInheritedFieldCount);
        return x.group;
    }

    /**
     * Write helper for group, index 4.
     */
    private static final void pcSetgroup(JsonBundleJob x, String val) {
        if (x.pcStateManager == null)
            x.group = val;
        else
            x.pcStateManager.settingStringField(x, 4 + pcInheritedFieldCount, x.group, val, StateManager.SET_USER);
    }

    /**
     * Read helper for the key field id, index 5.
     */
    private static final String pcGetid(JsonBundleJob x) {
        if (x.pcStateManager == null)
            return x.id;
        x.pcStateManager.accessingField(5 + pcInheritedFieldCount);
        return x.id;
    }

    /**
     * Write helper for id, index 5; setting the key on a managed object still goes through
     * settingStringField.
     */
    private static final void pcSetid(JsonBundleJob x, String val) {
        if (x.pcStateManager == null)
            x.id = val;
        else
            x.pcStateManager.settingStringField(x, 5 + pcInheritedFieldCount, x.id, val, StateManager.SET_USER);
    }

    /**
     * Int form of the read helper, for timeOut at index 6.
     */
    private static final int pcGettimeOut(JsonBundleJob x) {
        if (x.pcStateManager == null)
            return x.timeOut;
        x.pcStateManager.accessingField(6 + pcInheritedFieldCount);
        return x.timeOut;
    }

    /**
     * Int form of the write helper, using settingIntField for index 6.
     */
    private static final void pcSettimeOut(JsonBundleJob x, int val) {
        if (x.pcStateManager == null)
            x.timeOut = val;
        else
            x.pcStateManager.settingIntField(x, 6 + pcInheritedFieldCount, x.timeOut, val, StateManager.SET_USER);
    }

    /**
     * Read helper for user, index 7.
     */
    private static final String pcGetuser(JsonBundleJob x) {
        if (x.pcStateManager == null)
            return x.user;
        x.pcStateManager.accessingField(7 + pcInheritedFieldCount);
        return x.user;
    }

    /**
     * Write helper for user, index 7.
     */
    private static final void pcSetuser(JsonBundleJob x, String val) {
        if (x.pcStateManager == null)
            x.user = val;
        else
            x.pcStateManager.settingStringField(x, 7 + pcInheritedFieldCount, x.user, val, StateManager.SET_USER);
    }

    /**
     * Returns a fixed number read by the persistence runtime; nothing in the class computes it.
     */
    public int pcGetEnhancementContractVersion() {
        return 1468245;
    }

    /**
     * Copies one raw field from another instance by subtracting pcInheritedFieldCount and
     * switching on the local index, bypassing both state managers. For example, field 6 copies
     * timeOut. Any number outside 0 to 7 falls through to the exception.
     */
    protected void pcCopyField(JsonBundleJob from, int field) {
        switch (field - pcInheritedFieldCount) {
            case 0:
                this.appName = from.appName;
                return;
            case 1:
                this.appPath = from.appPath;
                return;
            case 2:
                this.conf = from.conf;
                return;
            case 3:
                this.externalId = from.externalId;
                return;
            case 4:
                this.group = from.group;
                return;
            case 5:
                this.id = from.id;
                return;
            case 6:
                this.timeOut = from.timeOut;
                return;
            case 7:
                this.user = from.user;
                return;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Must equal the length of pcFieldNames and the number of switch cases, eight.
     */
    protected static int pcGetManagedFieldCount() {
        return 8;
    }

    /**
     * Pulls a fresh value for one field from the state manager and stores it raw, for example
     * field 4 sets group. It requires a non-null pcStateManager, or the call throws a
     * NullPointerException.
     */
    public void pcReplaceField(int field) {
        switch (field - pcInheritedFieldCount) {
            case 0:
                this.appName = this.pcStateManager.replaceStringField(this, field);
                return;
            case 1:
                this.appPath = this.pcStateManager.replaceStringField(this, field);
                return;
            case 2:
                this.conf = this.pcStateManager.replaceStringField(this, field);
                return;
            case 3:
                this.externalId = this.pcStateManager.replaceStringField(this, field);
                return;
            case 4:
                this.group = this.pcStateManager.replaceStringField(this, field);
                return;
            case 5:
                this.id = this.pcStateManager.replaceStringField(this, field);
                return;
            case 6:
                this.timeOut = this.pcStateManager.replaceIntField(this, field);
                return;
            case 7:
                this.user = this.pcStateManager.replaceStringField(this, field);
                return;
        }
        throw new IllegalArgumentException();
    }

    /**
     * The reverse of pcReplaceField: pushes the current raw value of one field to the state
     * manager. It also needs a non-null manager and rejects numbers outside 0 to 7.
     */
    public void pcProvideField(int field) {
        switch (field - pcInheritedFieldCount) {
            case 0:
                this.pcStateManager.providedStringField(this, field, this.appName);
                return;
            case 1:
                this.pcStateManager.providedStringField(this, field, this.appPath);
                return;
            case 2:
                this.pcStateManager.providedStringField(this, field, this.conf);
                return;
            case 3:
                this.pcStateManager.providedStringField(this, field, this.externalId);
                return;
            case 4:
                this.pcStateManager.providedStringField(this, field, this.group);
                return;
            case 5:
                this.pcStateManager.providedStringField(this, field, this.id);
                return;
            case 6:
                this.pcStateManager.providedIntField(this, field, this.timeOut);
                return;
            case 7:
                this.pcStateManager.providedStringField(this, field, this.user);
                return;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Calls pcProvideField for each number in order.
     */
    public void pcProvideFields(int[] fieldNumbers) {
        for (int i = 0; i < fieldNumbers.length; i++)
            pcProvideField(fieldNumbers[i]);
    }

    /**
     * Both objects must share one state manager and it must be non-null. Two unmanaged instances
     * pass the first check because both are null, then fail the second with IllegalStateException.
     */
    public void pcCopyFields(Object obj, int[] fieldNumbers) {
        JsonBundleJob job = (JsonBundleJob) obj;
        if (job.pcStateManager != this.pcStateManager)
            throw new IllegalArgumentException();
        if (this.pcStateManager == null)
            throw new IllegalStateException();
        for (int i = 0; i < fieldNumbers.length; i++)
            pcCopyField(job, fieldNumbers[i]);
    }

    /**
     * This and the following status queries return null or false for an unmanaged object instead
     * of throwing.
     */
    public Object pcGetGenericContext() {
        return this.pcStateManager == null ? null : this.pcStateManager.getGenericContext();
    }

    public Object pcFetchObjectId() {
        return this.pcStateManager == null ? null : this.pcStateManager.fetchObjectId();
    }

    public boolean pcIsDeleted() {
        return this.pcStateManager == null ? false : this.pcStateManager.isDeleted();
    }

    /**
     * RedefinitionHelper.dirtyCheck runs before isDirty is asked, so the manager's dirty state is
     * checked first.
     */
    public boolean pcIsDirty() {
        if (this.pcStateManager == null)
            return false;
        StateManager sm = this.pcStateManager;
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
    }

    public boolean pcIsNew() {
        return this.pcStateManager == null ? false : this.pcStateManager.isNew();
    }

    public boolean pcIsPersistent() {
        return this.pcStateManager == null ? false : this.pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional() {
        return this.pcStateManager == null ? false : this.pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {
        return this.pcStateManager == null ? false : this.pcStateManager.serializing();
    }

    /**
     * Ignored when unmanaged; otherwise the named field is marked dirty by the state manager.
     */
    public void pcDirty(String fieldName) {
        if (this.pcStateManager == null)
            return;
        this.pcStateManager.dirty(fieldName);
    }

    public StateManager pcGetStateManager() {
        return this.pcStateManager;
    }

    public Object pcGetVersion() {
        return this.pcStateManager == null ? null : this.pcStateManager.getVersion();
    }

    /**
     * An existing manager decides what replaces it, and its return value is stored; only an
     * unmanaged object takes sm directly.
     */
    public void pcReplaceStateManager(StateManager sm) throws SecurityException {
        if (this.pcStateManager != null) {
            this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
            return;
        }
        this.pcStateManager = sm;
    }

    /**
     * Always throws InternalException, so callers cannot copy key fields into an object id through
     * this class.
     */
    public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object oid) {
        throw new InternalException();
    }

    /**
     * Always throws InternalException, like the overload above.
     */
    public void pcCopyKeyFieldsToObjectId(Object oid) {
        throw new InternalException();
    }

    /**
     * Hands the id to the consumer as absolute field 5; oid must be a StringId.
     */
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object oid) {
        consumer.storeStringField(5 + pcInheritedFieldCount, ((StringId) oid).getId());
    }

    /**
     * Sets id directly from the StringId, without notifying any state manager; pcNewInstance
     * relies on this to fill the key.
     */
    public void pcCopyKeyFieldsFromObjectId(Object oid) {
        this.id = ((StringId) oid).getId();
    }

    /**
     * Wraps a raw String key in a StringId for this class; a non-String argument throws
     * ClassCastException.
     */
    public Object pcNewObjectIdInstance(Object oid) {
        return new StringId(JsonBundleJob.class, (String) oid);
    }

    /**
     * Builds the id object from the current id field, which may still be null on a fresh instance.
     */
    public Object pcNewObjectIdInstance() {
        return new StringId(JsonBundleJob.class, this.id);
    }

    /**
     * Gives a three-valued answer. With a manager, it returns that manager's verdict. Without one,
     * it returns TRUE if the detached state is set and is not the DESERIALIZED marker. Otherwise
     * it returns null, meaning unknown, since pcisDetachedStateDefinitive is false. A new
     * unmanaged instance with no detached state therefore yields null.
     */
    public Boolean pcIsDetached() {
        if (this.pcStateManager != null) {
            return this.pcStateManager.isDetached() ? Boolean.TRUE : Boolean.FALSE;
        }
        return pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED ? Boolean.TRUE : pcisDetachedStateDefinitive() ? Boolean.FALSE : null;
    }

    /**
     * Constant false, which makes pcIsDetached return null rather than FALSE when it has no other
     * evidence.
     */
    private boolean pcisDetachedStateDefinitive() {
        return false;
    }

    public Object pcGetDetachedState() {
        return this.pcDetachedState;
    }

    /**
     * Stores the state object as given; pcIsDetached later compares it with null and DESERIALIZED.
     */
    public void pcSetDetachedState(Object state) {
        this.pcDetachedState = state;
    }
}
