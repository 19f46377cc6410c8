// Stand-in for the host engine's org.solmerio.engine.index.migration.EStorageSystemVersion (not part of this program): only the members this program calls.
package org.solmerio.engine.index.migration;

/**
 * Versions of the storage layout, in ascending order. A storage migrator belongs to the version its migration
 * leads to.
 */
public enum EStorageSystemVersion {

	/** Storage layout before version 44, the oldest a backup can have here. */
	STORAGE_SYSTEM_V43,

	/** Storage layout of version 44. */
	STORAGE_SYSTEM_V44,

	/** Storage layout of version 45. */
	STORAGE_SYSTEM_V45,

	/** Storage layout of version 47. */
	STORAGE_SYSTEM_V47,

	/** Storage layout of version 48. */
	STORAGE_SYSTEM_V48,

	/** Storage layout of version 49. */
	STORAGE_SYSTEM_V49,

	/** Storage layout of version 51. */
	STORAGE_SYSTEM_V51,

	/** Storage layout of version 53. */
	STORAGE_SYSTEM_V53,

	/** Storage layout of version 54. */
	STORAGE_SYSTEM_V54,

	/** Storage layout of version 55. */
	STORAGE_SYSTEM_V55,

	/** Storage layout of version 62. */
	STORAGE_SYSTEM_V62,

	/** Storage layout of version 63. */
	STORAGE_SYSTEM_V63,

	/** Storage layout of version 66. */
	STORAGE_SYSTEM_V66,

	/** Storage layout of version 67. */
	STORAGE_SYSTEM_V67,

	/** Storage layout of version 69. */
	STORAGE_SYSTEM_V69,

	/** Storage layout of version 70. */
	STORAGE_SYSTEM_V70,

	/** Storage layout of version 78. */
	STORAGE_SYSTEM_V78,

	/** Storage layout of version 86. */
	STORAGE_SYSTEM_V86,

	/** Storage layout of version 89. */
	STORAGE_SYSTEM_V89,

	/** Storage layout of version 90. */
	STORAGE_SYSTEM_V90,

	/** Storage layout of version 91. */
	STORAGE_SYSTEM_V91,

	/** Storage layout of version 94. */
	STORAGE_SYSTEM_V94,

	/** Storage layout of version 97. */
	STORAGE_SYSTEM_V97,

	/** Storage layout of version 101. */
	STORAGE_SYSTEM_V101,

	/** Storage layout of version 104. */
	STORAGE_SYSTEM_V104;

	/** The version of the storage layout written by this build. */
	public static final EStorageSystemVersion CURRENT_VERSION = STORAGE_SYSTEM_V104;
}
