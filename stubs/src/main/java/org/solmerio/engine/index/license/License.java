// Stand-in for the host engine's org.solmerio.engine.index.license.License (not part of this program): only the members this program calls.
package org.solmerio.engine.index.license;

/** Stand-in for the engine's License. */
public class License {
}
