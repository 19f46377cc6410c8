// Stand-in for the host engine's org.solmerio.lib.commons.version.Version (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.version;

/** Stand-in for the engine's Version. */
public class Version {
}
