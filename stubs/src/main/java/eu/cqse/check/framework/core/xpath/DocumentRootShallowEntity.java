// Stand-in for the host engine's eu.cqse.check.framework.core.xpath.DocumentRootShallowEntity (not part of this program): only the members this program calls.
package eu.cqse.check.framework.core.xpath;

/** Stand-in for the engine's DocumentRootShallowEntity. */
public class DocumentRootShallowEntity {
}
