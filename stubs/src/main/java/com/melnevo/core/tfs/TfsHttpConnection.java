// Stand-in for the host engine's com.melnevo.core.tfs.TfsHttpConnection (not part of this program): only the members this program calls.
package com.melnevo.core.tfs;

/** Stand-in for the engine's TfsHttpConnection. */
public class TfsHttpConnection {
}
