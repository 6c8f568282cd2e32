package org.apache.oozie.client;

/**
 * Bean that represents a coordinator job of a bundle job.
 */
public interface CoordinatorJob {

    String getId();

    String getAppName();
}
