package org.apache.oozie.client;

import java.util.Date;
import java.util.List;

/**
 * Bean that represents a workflow job.
 */
public interface WorkflowJob {

    /**
     * Defines the possible status of a workflow.
     */
    enum Status {
        PREP
    }

    String getAppPath();

    String getAppName();

    String getId();

    String getConf();

    Status getStatus();

    Date getLastModifiedTime();

    Date getCreatedTime();

    Date getEndTime();

    String getUser();

    String getGroup();

    String getAcl();

    String getConsoleUrl();

    List<WorkflowAction> getActions();
}
