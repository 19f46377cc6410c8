// Stand-in for the host engine's eu.cqse.check.framework.typetracker.TypeInfoExtractorFactory (not part of this program): only the members this program calls.
package eu.cqse.check.framework.typetracker;

/** Stand-in for the engine's TypeInfoExtractorFactory. */
public class TypeInfoExtractorFactory {
}
