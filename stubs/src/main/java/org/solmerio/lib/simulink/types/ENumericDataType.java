// Stand-in for the host engine's org.solmerio.lib.simulink.types.ENumericDataType (not part of this program): only the members this program calls.
package org.solmerio.lib.simulink.types;

import java.math.BigDecimal;

/** The numeric built-in data types of Simulink and their value ranges. */
public enum ENumericDataType {

	/** Boolean (0 or 1). */
	BOOLEAN(BigDecimal.ZERO, BigDecimal.ONE),

	/** Signed 8 bit integer. */
	INT8(BigDecimal.valueOf(Byte.MIN_VALUE), BigDecimal.valueOf(Byte.MAX_VALUE)),

	/** Unsigned 8 bit integer. */
	UINT8(BigDecimal.ZERO, BigDecimal.valueOf(255)),

	/** Signed 16 bit integer. */
	INT16(BigDecimal.valueOf(Short.MIN_VALUE), BigDecimal.valueOf(Short.MAX_VALUE)),

	/** Unsigned 16 bit integer. */
	UINT16(BigDecimal.ZERO, BigDecimal.valueOf(65535)),

	/** Signed 32 bit integer. */
	INT32(BigDecimal.valueOf(Integer.MIN_VALUE), BigDecimal.valueOf(Integer.MAX_VALUE)),

	/** Unsigned 32 bit integer. */
	UINT32(BigDecimal.ZERO, BigDecimal.valueOf(4294967295L)),

	/** Signed 64 bit integer. */
	INT64(BigDecimal.valueOf(Long.MIN_VALUE), BigDecimal.valueOf(Long.MAX_VALUE)),

	/** Unsigned 64 bit integer. */
	UINT64(BigDecimal.ZERO, new BigDecimal("18446744073709551615")),

	/** Single precision floating point. */
	SINGLE(BigDecimal.valueOf(-Float.MAX_VALUE), BigDecimal.valueOf(Float.MAX_VALUE)),

	/** Double precision floating point. */
	DOUBLE(BigDecimal.valueOf(-Double.MAX_VALUE), BigDecimal.valueOf(Double.MAX_VALUE));

	/** The smallest value. */
	private final BigDecimal min;

	/** The largest value. */
	private final BigDecimal max;

	ENumericDataType(BigDecimal min, BigDecimal max) {
		this.min = min;
		this.max = max;
	}

	/** Returns the smallest value. */
	public BigDecimal min() {
		return min;
	}

	/** Returns the largest value. */
	public BigDecimal max() {
		return max;
	}

	/** Returns the size of the range (largest minus smallest value). */
	public BigDecimal range() {
		return max.subtract(min);
	}

	/** Returns whether all values of the other type are values of this type. */
	public boolean contains(ENumericDataType other) {
		return min.compareTo(other.min) <= 0 && max.compareTo(other.max) >= 0;
	}
}
