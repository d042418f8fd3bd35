package com.drarara.platform.management.monitoring;

import java.text.MessageFormat;

/**
 * Provides helper methods related to Engine partials and statistics.
 * 
 */
public class EngineHelper {

    /**
     * Internal ServiceQueue cluster name.
     */
    public static final String GLOBAL_JOB_CLUSTER_NAME = "SEM_SYS_CLUSTER"; // $NON-NLS-1$

    /**
     * Internal ServiceQueue queue name.
     */
    public static final String SYS_QUEUE_NAME = "SEM_SYS_QUEUE"; // $NON-NLS-1$

    /**
     * Format of Engine part logging channel.
     */
    private static final String FORMAT = "drarara.platform.engine.{0}"; // $NON-NLS-1$

    /**
     * Returns Engine logging channel name for a given cluster and queue.
     * 
     * @param pCluster
     *            name of the cluster.
     * @param pQueue
     *            name of the queue.
     * @return Engine logging channel for the queue.
     */
    public static String getEngineLoggingName(final String pCluster, final String pQueue) {
        // E.g. cluster "SEM_SYS_CLUSTER" and queue "SEM_SYS_QUEUE" give
        // "drarara.platform.engine.SEM_SYS_CLUSTER.SEM_SYS_QUEUE".
        return MessageFormat.format(FORMAT, getQueueName(pCluster, pQueue));
    }

    /**
     * Returns Engine part logging channel by name formatted as
     * <cluster_name>.<queue_name>.
     * 
     * @param pPartName
     *            formatted part name <cluster_name>.<queue_name>
     * @return Engine logging channel for the queue.
     */
    public static String getEngineLoggingName(final String pPartName) {
        // pPartName must already be "<cluster>.<queue>" (see getQueueName) for this to match the
        // two-argument overload.
        return MessageFormat.format(FORMAT, pPartName); // $NON-NLS-1$
    }

    /**
     * Returns cluster queue full name.
     * 
     * @param pCluster
     *            name of the cluster.
     * @param pQueue
     *            name of the queue.
     * @return cluster queue full name.
     */
    public static String getQueueName(final String pCluster, final String pQueue) {
        // Names are joined without escaping, so a dot inside either name makes the result
        // ambiguous to split.
        return pCluster + '.' + pQueue;
    }

}
