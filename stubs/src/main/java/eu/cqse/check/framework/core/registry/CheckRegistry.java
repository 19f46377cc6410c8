// Stand-in for the host engine's eu.cqse.check.framework.core.registry.CheckRegistry (not part of this program): only the members this program calls.
package eu.cqse.check.framework.core.registry;

/** Stand-in for the engine's CheckRegistry. */
public class CheckRegistry {
}
