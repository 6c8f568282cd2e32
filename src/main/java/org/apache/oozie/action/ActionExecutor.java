package org.apache.oozie.action;

/**
 * Base class of the executors of workflow actions of one type.
 */
public abstract class ActionExecutor {

    /**
     * The context of the action that an executor works on.
     */
    public interface Context {
    }

    private final String type;

    protected ActionExecutor(String type) {
        this.type = type;
    }

    /**
     * Return the type of the actions that this executor runs.
     *
     * @return the action type.
     */
    public String getType() {
        return type;
    }
}
