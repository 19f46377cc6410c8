// Stand-in for the host engine's eu.cqse.check.framework.core.option.CheckOptionWrapper (not part of this program): only the members this program calls.
package eu.cqse.check.framework.core.option;

/** Stand-in for the engine's CheckOptionWrapper. */
public class CheckOptionWrapper<T> {
}
