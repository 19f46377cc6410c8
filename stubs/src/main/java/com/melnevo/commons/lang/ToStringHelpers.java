// Stand-in for the host engine's com.melnevo.commons.lang.ToStringHelpers (not part of this program): only the members this program calls.
package com.melnevo.commons.lang;

/** Stand-in for the engine's ToStringHelpers. */
public class ToStringHelpers {
}
