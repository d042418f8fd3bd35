package com.drarara.platform.infra.cluster;

import java.util.Optional;

/**
 * Sends an event to the other nodes of the cluster.
 */
public interface EventThrower {

	void update(Optional<String> pEvent);
}
