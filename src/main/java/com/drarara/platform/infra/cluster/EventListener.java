package com.drarara.platform.infra.cluster;

import java.util.Optional;

/**
 * Receives the events that other nodes of the cluster send under a name.
 */
@FunctionalInterface
public interface EventListener {

	void onEvent(Optional<String> pEvent);
}
