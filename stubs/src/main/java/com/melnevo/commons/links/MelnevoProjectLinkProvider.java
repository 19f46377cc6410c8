// Stand-in for the host engine's com.melnevo.commons.links.MelnevoProjectLinkProvider (not part of this program): only the members this program calls.
package com.melnevo.commons.links;

/** Stand-in for the engine's MelnevoProjectLinkProvider. */
public class MelnevoProjectLinkProvider {
}
