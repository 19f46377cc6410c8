// Stand-in for the host engine's org.solmerio.engine.index.analysis.naming.NamingConventionGroup (not part of this program): only the members this program calls.
package org.solmerio.engine.index.analysis.naming;

/** Stand-in for the engine's NamingConventionGroup. */
public class NamingConventionGroup {
}
