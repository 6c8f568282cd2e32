package org.apache.oozie.client;

/**
 * Bean that represents a workflow action in a workflow job.
 */
public interface WorkflowAction {

    String getId();

    String getName();

    String getType();
}
