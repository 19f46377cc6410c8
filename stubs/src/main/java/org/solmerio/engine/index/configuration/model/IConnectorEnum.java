// Stand-in for the host engine's org.solmerio.engine.index.configuration.model.IConnectorEnum (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.model;

/**
 * A kind of connector (repository, issue tracker, requirements management tool).
 *
 * @param <T>
 *            the enum implementing this interface.
 */
public interface IConnectorEnum<T extends Enum<T> & IConnectorEnum<T>> {

	/** Returns the name shown to users, also the type name in connector configurations. */
	String getReadableName();

	/** Returns the name of the enum constant. */
	String name();
}
