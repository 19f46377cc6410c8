// Stand-in for the host engine's org.solmerio.lib.commons.assessment.Rating (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.assessment;

/** Stand-in for the engine's Rating. */
public class Rating {
}
