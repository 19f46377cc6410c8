// Stand-in for the host engine's eu.cqse.check.framework.shallowparser.ShallowParserFactory (not part of this program): only the members this program calls.
package eu.cqse.check.framework.shallowparser;

/** Stand-in for the engine's ShallowParserFactory. */
public class ShallowParserFactory {
}
