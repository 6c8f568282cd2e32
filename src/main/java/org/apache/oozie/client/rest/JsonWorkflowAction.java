package org.apache.oozie.client.rest;

import java.util.List;

import org.apache.oozie.client.WorkflowAction;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * JSON bean for a workflow action.
 */
public class JsonWorkflowAction implements WorkflowAction, JsonBean {

    private String id;
    private String name;
    private String type;

    @Override
    public JSONObject toJSONObject() {
        return toJSONObject("GMT");
    }

    @Override
    @SuppressWarnings("unchecked")
    public JSONObject toJSONObject(String timeZoneId) {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("type", type);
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
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Convert a list of workflow actions to a JSONArray.
     *
     * @param nodes the workflow actions.
     * @param timeZoneId time zone to use for the dates in the JSONObjects.
     * @return the corresponding JSONArray.
     */
    public static JSONArray toJSONArray(List<? extends JsonWorkflowAction> nodes, String timeZoneId) {
        return JsonUtils.toJSONArray(nodes, timeZoneId);
    }
}
