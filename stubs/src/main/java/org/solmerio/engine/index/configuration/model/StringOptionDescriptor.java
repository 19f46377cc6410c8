// Stand-in for the host engine's org.solmerio.engine.index.configuration.model.StringOptionDescriptor (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.model;

/** An option with a string value that a behaviour keeps. */
public class StringOptionDescriptor extends ConfigOptionDescriptorBase {

	private static final long serialVersionUID = 1L;

	/** Creates the option. */
	public StringOptionDescriptor(String name, String description, boolean multilineText,
			IConfigOptionDescriptorBehaviour behaviour) {
		super(name, description, multilineText, behaviour);
	}
}
