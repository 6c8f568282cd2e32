/*
 * Holds one credential's name and type, fixed at construction, with a replaceable map of extra
 * string properties that callers read and fill through the getter.
 */
package org.apache.oozie.action.hadoop;

import java.util.HashMap;

/**
 * The name, type and properties of a credential of a workflow action.
 */
public class CredentialsProperties {
    private final String name;
    private final String type;
    /**
     * Starts empty, so a credential with no extra properties gives an empty map rather than null.
     */
    private HashMap<String, String> properties = new HashMap<>();

    public CredentialsProperties(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public HashMap<String, String> getProperties() {
        return properties;
    }

    public void setProperties(HashMap<String, String> properties) {
        this.properties = properties;
    }
}
