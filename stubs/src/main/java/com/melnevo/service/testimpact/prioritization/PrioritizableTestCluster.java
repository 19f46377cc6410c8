// Stand-in for the service layer's com.melnevo.service.testimpact.prioritization.PrioritizableTestCluster (not part of this program): only the members this program calls.
package com.melnevo.service.testimpact.prioritization;

import java.io.Serializable;

/**
 * A cluster of tests that test prioritization and minimization order as one unit. This program only stores and reads
 * clusters as a whole (serialized), so the stand-in holds nothing of its own.
 */
public class PrioritizableTestCluster implements Serializable {

	private static final long serialVersionUID = 1L;
}
