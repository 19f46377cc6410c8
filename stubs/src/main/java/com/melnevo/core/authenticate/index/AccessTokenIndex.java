// Stand-in for the host engine's com.melnevo.core.authenticate.index.AccessTokenIndex (not part of this program): only the members this program calls.
package com.melnevo.core.authenticate.index;

/** Stand-in for the engine's AccessTokenIndex. */
public class AccessTokenIndex {
}
