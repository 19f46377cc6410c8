// Stand-in for the host engine's org.solmerio.engine.persistence.distribution.IMessageBroker (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.distribution;

import java.util.function.Consumer;

/** Passes messages on topics from publishers to the subscribers of the topic. */
public interface IMessageBroker {

	/** Hands the message to all subscribers of the topic. */
	void publish(String topic, Object message);

	/** Subscribes the listener to the topic. */
	void subscribe(String topic, Consumer<Object> listener);
}
