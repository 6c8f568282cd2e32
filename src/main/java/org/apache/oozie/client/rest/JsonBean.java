package org.apache.oozie.client.rest;

import org.json.simple.JSONObject;

/**
 * Interface for all beans that are rendered as JSON.
 */
public interface JsonBean {

    /**
     * Return the JSONObject for the bean with GMT time zone.
     *
     * @return the JSONObject for the bean with GMT time zone.
     */
    JSONObject toJSONObject();

    /**
     * Return the JSONObject for the bean with the given time zone.
     *
     * @param timeZoneId the time zone to use for date fields.
     * @return the JSONObject for the bean with the given time zone.
     */
    JSONObject toJSONObject(String timeZoneId);
}
