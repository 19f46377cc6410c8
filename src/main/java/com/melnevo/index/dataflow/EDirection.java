package com.melnevo.index.dataflow;

/** The direction in which a dataflow analysis walks the control flow graph. */
public enum EDirection {

	/** From the entry along the edges. */
	FORWARD,

	/** From the exit against the edges. */
	BACKWARD
}
