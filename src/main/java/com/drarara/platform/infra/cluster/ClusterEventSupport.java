package com.drarara.platform.infra.cluster;

/**
 * The cluster's event transport, handed in by the platform as an OSGi service.
 */
public interface ClusterEventSupport {

	/**
	 * Registers pListener for the events sent under pName by other nodes.
	 *
	 * @return the thrower that sends events under pName to the other nodes
	 */
	EventThrower addEventListener(String pName, EventListener pListener);
}
