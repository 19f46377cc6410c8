// Stand-in for the host engine's org.solmerio.lib.commons.digest.MD5Digest (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.digest;

/** Stand-in for the engine's MD5Digest. */
public class MD5Digest {
}
