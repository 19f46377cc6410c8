// Stand-in for the host engine's com.melnevo.core.options.InstanceIdOption (not part of this program): only the members this program calls.
package com.melnevo.core.options;

/** Stand-in for the engine's InstanceIdOption. */
public class InstanceIdOption {
}
