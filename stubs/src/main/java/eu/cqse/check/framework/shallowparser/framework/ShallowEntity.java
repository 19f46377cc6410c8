// Stand-in for the host engine's eu.cqse.check.framework.shallowparser.framework.ShallowEntity (not part of this program): only the members this program calls.
package eu.cqse.check.framework.shallowparser.framework;

/** Stand-in for the engine's ShallowEntity. */
public class ShallowEntity {
}
