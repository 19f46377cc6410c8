// Stand-in for the host engine's com.melnevo.check.BundleContext (not part of this program): only the members this program calls.
package com.melnevo.check;

/** The bundle of the built-in checks; the program uses its class to locate the checks' migration resources. */
public class BundleContext {
	// only the class is used
}
