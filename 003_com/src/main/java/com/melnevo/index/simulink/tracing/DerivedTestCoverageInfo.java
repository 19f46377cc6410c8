package com.melnevo.index.simulink.tracing;

import java.io.Serializable;

/**
 * Test coverage of a Simulink model element that is derived (via tracing) from the coverage of the code generated
 * from it. Stored per element in the {@link DerivedTestCoverageIndex}.
 */
public class DerivedTestCoverageInfo implements Serializable {

	private static final long serialVersionUID = 1L;
}
