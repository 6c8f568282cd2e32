package org.apache.oozie.client;

import java.util.Date;

/**
 * Bean that represents a bundle job.
 */
public interface BundleJob {

    /**
     * Defines the possible status of a bundle job.
     */
    enum Status {
        PREP
    }

    /**
     * Defines the time unit of a bundle job.
     */
    enum Timeunit {
        MINUTE
    }

    String getAppName();

    String getAppPath();

    String getId();

    Status getStatus();

    Date getStartTime();
}
