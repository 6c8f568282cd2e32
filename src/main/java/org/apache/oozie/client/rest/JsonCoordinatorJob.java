package org.apache.oozie.client.rest;

import java.util.List;

import org.apache.oozie.client.CoordinatorJob;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * JSON bean for a coordinator job.
 */
public class JsonCoordinatorJob implements CoordinatorJob, JsonBean {

    private String id;
    private String appName;

    @Override
    public JSONObject toJSONObject() {
        return toJSONObject("GMT");
    }

    @Override
    @SuppressWarnings("unchecked")
    public JSONObject toJSONObject(String timeZoneId) {
        JSONObject json = new JSONObject();
        json.put("coordJobId", id);
        json.put("coordJobName", appName);
        return json;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * Convert a list of coordinator jobs to a JSONArray.
     *
     * @param coords the coordinator jobs.
     * @param timeZoneId time zone to use for the dates in the JSONObjects.
     * @return the corresponding JSONArray.
     */
    public static JSONArray toJSONArray(List<? extends JsonCoordinatorJob> coords, String timeZoneId) {
        return JsonUtils.toJSONArray(coords, timeZoneId);
    }
}
