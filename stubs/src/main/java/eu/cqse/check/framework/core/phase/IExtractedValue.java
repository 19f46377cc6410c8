// Stand-in for the host engine's eu.cqse.check.framework.core.phase.IExtractedValue (not part of this program): only the members this program calls.
package eu.cqse.check.framework.core.phase;

/** Stand-in for the engine's IExtractedValue. */
public interface IExtractedValue<T> {
}
