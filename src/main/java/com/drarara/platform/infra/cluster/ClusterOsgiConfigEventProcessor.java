package com.drarara.platform.infra.cluster;

/**
 * Told when a configuration PID is being applied from a cluster event, and when that ends.
 */
public interface ClusterOsgiConfigEventProcessor {

	void startClusterEventProcessing(String pid);

	void stopClusterEventProcessing(String pid);
}
