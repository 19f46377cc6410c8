// Stand-in for the host engine's org.solmerio.engine.index.option.DataPrivacyOption (not part of this program): only the members this program calls.
package org.solmerio.engine.index.option;

/** Stand-in for the engine's DataPrivacyOption. */
public class DataPrivacyOption {
}
