// Stand-in for the host engine's org.solmerio.engine.index.configuration.CppSystemIncludeDirectories (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration;

/** Stand-in for the engine's CppSystemIncludeDirectories. */
public class CppSystemIncludeDirectories {
}
