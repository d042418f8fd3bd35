package com.drarara.platform.management.monitoring;

import java.util.Collection;
import java.util.UUID;

/**
 * Defines management interface of every managed part of the Engine standalone
 * interface.
 * 
 * 
 */
public interface IManagedEnginePart {

	/**
	 * Root name of the whole Engine, representing global system Engine service
	 * queue.
	 */
	public static final String MAIN_ENGINE_PART_NAME = "Engine"; //$NON-NLS-1$

	/**
	 * PartStatus of a managed Engine part.
	 */
	static enum PartStatus {
		/** Part is up, available and working. */
		READY,

		/** Part is temporarily down, available and suspended. */
		SUSPENDED,

		/** Part is down, available and cannot process tasks. */
		BLOCKED,
	};

	/**
	 * Get Engine part component status. This status represents the status of
	 * underlying queue.
	 * 
	 * @return ComponentStatus of the underlying queue component.
	 */
	ComponentStatus getComponentStatus();

	/**
	 * 
	 * Returns name of part. This name is unique within the parent part. Part
	 * without parent take given name as they are owners to sub parts.
	 * 
	 * @return Given part name.
	 */
	String getName();

	/**
	 * Return Engine part status. This status is refined enough for good
	 * Engine-visible behavior. underlying queue.
	 * 
	 * @return PartStatus of Engine state.
	 */
	PartStatus getPartStatus();

	/**
	 * Returns the number of queued jobs of this part and its descending parts
	 * for all subscribed queues.
	 * 
	 * @return Number of queued jobs.
	 */
	long getQueuedJobs();

	/**
	 * Returns the number of executing jobs of this part and its descending
	 * parts for all subscribed queues.
	 * 
	 * @return Number of executing jobs.
	 */
	long getExecutingJobs();

	/**
	 * Returns the children parts of that part.
	 * 
	 * @return Children of that part.
	 */
	Collection<IManagedEnginePart> getOwnedParts();

	/**
	 * Returns full name of the part in the Engine tree structure starting with
	 * an optional root name part, and ending by part name.
	 * 
	 * @return Full name of the part including its ascendant tree branch
	 *         parents.
	 */
	String getFullName();

	/**
	 * Resumes job execution in case it is suspended.
	 * 
	 * @param pReRun
	 *            Re-run previous failed execution.
	 * 
	 */

	void resumeJob(boolean pReRun);

	/**
	 * Suspends job execution in case it is running .
	 */

	void suspendJob();

	/**
	 * Returns name of the parent part in the Engine part hierarchy.
	 * 
	 * @return Name of the parent part in the hierarchy, or <code>null</code> if
	 *         no parent exists.
	 */
	String getParentName();

	/**
	 * Defines adaptables when cast is not possible on interface.
	 * 
	 * @param clazz
	 *            Class of the adaptable.
	 * @param adaptable
	 *            adaptable of the managed part.
	 */
	<T> void registerAdaptable(Class<T> clazz, T adaptable);

	/**
	 * Returns an adaptable implementation of the given interface of
	 * <code>null</code> if none defined.
	 * 
	 * @param clazz
	 *            Class of the requested adaptable.
	 * @return Adaptable instance or <code>null</code> if unavailable.
	 */
	<T> T getAdaptable(Class<T> clazz);

	/**
	 * Returns the execution log id of the suspended job.
	 * 
	 * @return Execution log id of the suspended job.
	 */
	UUID getSuspendedExecutionLog();

}
