// Stand-in for the host engine's org.solmerio.engine.index.license.LicenseManager (not part of this program): only the members this program calls.
package org.solmerio.engine.index.license;

/** Stand-in for the engine's LicenseManager. */
public class LicenseManager {
}
