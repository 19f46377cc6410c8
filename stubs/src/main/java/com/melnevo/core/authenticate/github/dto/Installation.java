// Stand-in for the host engine's com.melnevo.core.authenticate.github.dto.Installation (not part of this program): only the members this program calls.
package com.melnevo.core.authenticate.github.dto;

/** Stand-in for the engine's Installation. */
public class Installation {
}
