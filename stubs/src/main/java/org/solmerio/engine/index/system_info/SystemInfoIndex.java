// Stand-in for the host engine's org.solmerio.engine.index.system_info.SystemInfoIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.system_info;

/** Stand-in for the engine's SystemInfoIndex. */
public class SystemInfoIndex {
}
