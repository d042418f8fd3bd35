package com.drarara.platform.management.monitoring;

import java.util.UUID;

/**
 * Defines operations of cluster queues handled by Engine part.
 * 
 */
public interface IJobCallbackAction {
    /**
     * Suspends the job identified by its execution log id.
     * 
     * @param pJobExecutionLogId
     *            job execution log id.
     */
    void suspendJob(final UUID pJobExecutionLogId);

    /**
     * Resumes the suspended job identified by its name.
     * 
     * @param pName
     *            job name.
     * @param pReRun
     *            indicates the suspended job should restart from scratch.
     */
    void resumeJob(final String pName, final boolean pReRun);

    /**
     * Indicates the job identified by its name is suspended or not .
     * 
     * @param pName
     *            job name.
     * @return Indicates job is suspended (<code>true</code>) or not (
     *         <code>false</code>).
     */
    boolean isSuspended(final String pName);

    /**
     * Returns the execution log id of the suspended job.
     * 
     * @param pName
     *            job name.
     * @return <code>LogId</code> for failed executions, otherwise
     *         <code>null</code> is returned.
     */
    UUID getSuspendedJobLogId(final String pName);
}
