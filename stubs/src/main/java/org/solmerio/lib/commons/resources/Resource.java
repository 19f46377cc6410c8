// Stand-in for the host engine's org.solmerio.lib.commons.resources.Resource (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.resources;

/** Stand-in for the engine's Resource. */
public class Resource {
}
