// Stand-in for the host engine's org.solmerio.engine.service.shared.data.FindingBlacklistInfo (not part of this program): only the members this program calls.
package org.solmerio.engine.service.shared.data;

/** Stand-in for the engine's FindingBlacklistInfo. */
public class FindingBlacklistInfo implements java.io.Serializable {

	private static final long serialVersionUID = 1L;
}
