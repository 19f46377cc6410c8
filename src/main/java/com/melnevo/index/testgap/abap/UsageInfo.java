package com.melnevo.index.testgap.abap;

import com.melnevo.index.testgap.MethodInfo;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * How often a method (or, without method info, a region) of a file was executed in production, e.g. as recorded by
 * the ABAP usage statistics. Shown as a method node in the test gap tree map.
 */
public class UsageInfo implements Serializable {

	/**
	 * Every non-transient field, including the method info and the region, must be serializable,
	 * or writing an instance fails at run time. Changing this number makes earlier serialized
	 * forms unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** The uniform path of the file. */
	private final String uniformPath;

	/** The region of the method in the file. */
	private final OffsetBasedRegion associatedRegion;

	/** The method, or {@code null} if the region is not known as a method. */
	private final @Nullable MethodInfo methodInfo;

	/** How often the method was executed. */
	private final long executionCount;

	/** Creates the usage info. */
	public UsageInfo(String uniformPath, OffsetBasedRegion associatedRegion, @Nullable MethodInfo methodInfo,
			long executionCount) {
		this.uniformPath = uniformPath;
		this.associatedRegion = associatedRegion;
		this.methodInfo = methodInfo;
		// No check rejects a zero or negative count, so the value is kept as given.
		this.executionCount = executionCount;
	}

	/** Returns the uniform path of the file. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the region of the method in the file. */
	public OffsetBasedRegion getAssociatedRegion() {
		return associatedRegion;
	}

	/** Returns the method, or {@code null} if the region is not known as a method. */
	public @Nullable MethodInfo getMethodInfo() {
		return methodInfo;
	}

	/** Returns how often the method was executed. */
	public long getExecutionCount() {
		return executionCount;
	}
}
