// Stand-in for the host engine's org.solmerio.engine.persistence.distribution.LocalMessageBroker (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.distribution;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** A message broker within one process: messages reach the subscribers synchronously. */
public class LocalMessageBroker implements IMessageBroker {

	/** The listeners by topic. */
	private final Map<String, List<Consumer<Object>>> listeners = new ConcurrentHashMap<>();

	@Override
	public void publish(String topic, Object message) {
		for (Consumer<Object> listener : listeners.getOrDefault(topic, List.of())) {
			listener.accept(message);
		}
	}

	@Override
	public void subscribe(String topic, Consumer<Object> listener) {
		listeners.computeIfAbsent(topic, key -> new CopyOnWriteArrayList<>()).add(listener);
	}
}
