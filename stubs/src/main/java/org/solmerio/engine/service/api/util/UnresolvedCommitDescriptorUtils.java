// Stand-in for the host engine's org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.service.api.util;

/** Stand-in for the engine's UnresolvedCommitDescriptorUtils. */
public class UnresolvedCommitDescriptorUtils {
}
