// Stand-in for the host engine's com.melnevo.core.options.BaseUrlOption (not part of this program): only the members this program calls.
package com.melnevo.core.options;

/** Stand-in for the engine's BaseUrlOption. */
public class BaseUrlOption {
}
