package com.melnevo.index.migration.finding;

import java.util.Comparator;
import java.util.List;

import eu.cqse.check.framework.core.EFindingEnablement;

/**
 * Orders finding enablements by how broadly they enable a finding: {@link EFindingEnablement#OFF} lowest, then
 * {@link EFindingEnablement#AUTO}, {@link EFindingEnablement#YELLOW} and {@link EFindingEnablement#RED} highest. A
 * migration that meets two enablements for one finding keeps the higher one.
 */
public final class EnablementPriorityComparator implements Comparator<EFindingEnablement> {

	/** The single instance. */
	public static final EnablementPriorityComparator INSTANCE = new EnablementPriorityComparator();

	/** The enablements from lowest to highest priority. */
	private static final List<EFindingEnablement> PRIORITY_ORDER = List.of(EFindingEnablement.OFF,
			EFindingEnablement.AUTO, EFindingEnablement.YELLOW, EFindingEnablement.RED);

	/**
	 * Stateless, so the shared INSTANCE serves every caller.
	 */
	private EnablementPriorityComparator() {
		// use INSTANCE
	}

	@Override
	public int compare(EFindingEnablement first, EFindingEnablement second) {
		// indexOf gives -1 for an enablement outside the list, so it ranks below OFF; e.g.
		// compare(RED, OFF) compares 3 with 0 and returns 1.
		return Integer.compare(PRIORITY_ORDER.indexOf(first), PRIORITY_ORDER.indexOf(second));
	}
}
