package com.drarara.platform.stubs;

import com.drarara.platform.infra.cluster.ClusterEventSupport;
import com.drarara.platform.infra.cluster.EventListener;
import com.drarara.platform.infra.cluster.EventThrower;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the cluster's event transport, inside one framework: an event thrown under a name
 * reaches the listeners registered under that name by others; the thrower's own listener does not
 * receive it.
 */
public class LocalClusterEventSupport implements ClusterEventSupport {

	private final Map<String, List<EventListener>> listeners = new ConcurrentHashMap<>();

	@Override
	public EventThrower addEventListener(String pName, EventListener pListener) {
		List<EventListener> named = listeners.computeIfAbsent(pName, name -> new CopyOnWriteArrayList<>());
		named.add(pListener);
		return event -> named.stream().filter(listener -> listener != pListener).forEach(listener -> listener.onEvent(event));
	}
}
