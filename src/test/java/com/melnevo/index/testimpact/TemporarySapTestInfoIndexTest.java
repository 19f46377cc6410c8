package com.melnevo.index.testimpact;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/** Tests the {@link TemporarySapTestInfoIndex}. */
class TemporarySapTestInfoIndexTest {

	/** A run of one user in project "p" is updated although the same user also runs tests in project "p2". */
	@Test
	void updatesRunOfProjectWhoseIdPrefixesAnotherProjectId() throws Exception {
		TemporarySapTestInfoIndex index = new TemporarySapTestInfoIndex(new InMemoryStore());
		ManualSapTestInfo run = new ManualSapTestInfo("p", "user", "run");
		ManualSapTestInfo otherRun = new ManualSapTestInfo("p2", "user", "other");
		// Same user in both projects, and "p" is a prefix of "p2".
		index.setValue(run.makeKey(), run);
		index.setValue(otherRun.makeKey(), otherRun);

		// Must find the run of "p", not the run of "p2".
		ManualSapTestInfo updated = index.update(new ManualSapTestInfo("p", "user", "run"), true, false);

		assertEquals("p", updated.getProjectId());
	}
}
