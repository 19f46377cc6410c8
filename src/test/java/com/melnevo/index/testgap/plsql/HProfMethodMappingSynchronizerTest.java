/*
 * Checks that the mapping step, run a second time with a delta that names only one of two files of
 * a package, keeps the mapping that came from the other file. The indexes live in memory and are
 * filled directly; each run builds a new synchronizer, sets its private index and delta fields by
 * reflection and then calls execute.
 */
package com.melnevo.index.testgap.plsql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;

import eu.cqse.check.framework.scanner.ELanguage;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** Runs the PL/SQL method mapping step on indexes filled by hand. */
class HProfMethodMappingSynchronizerTest {

	/** A change of one file of a package keeps the mappings of its unchanged sibling file. */
	@Test
	void changeOfOneFileKeepsMappingsOfSiblingFile() throws Exception {
		// Each index has its own in-memory store, and the same objects are passed to both runs, so
		// the second run sees what the first one wrote.
		MethodInfoIndex methodInfos = new MethodInfoIndex(new InMemoryStore());
		TokenElementIndex content = new TokenElementIndex(new InMemoryStore());
		HProfMethodMappingIndex mapping = new HProfMethodMappingIndex(new InMemoryStore());
		// Both files hold the same method run at region 0 to 5 and the same content.
		for (String path : List.of("order-service.pls", "order-function.pls")) {
			methodInfos.setMethodInfo(path, new OffsetBasedRegion(0, 5),
					new MethodInfo("run", new CommitDescriptor("main", 1000)));
			content.setValue(path, TokenElementInfo.createWithLocalPreprocessing(path, ELanguage.PLSQL, "run;\n"));
		}
		// The first run treats both files as changed, and the second only order-service.pls.
		run(methodInfos, content, mapping, List.of("order-service.pls", "order-function.pls"));
		run(methodInfos, content, mapping, List.of("order-service.pls"));

		// The FUNCTION entry comes from order-function.pls, which the second run did not name, so
		// it must survive that run.
		assertEquals(List.of("order_API/RUN.FUNCTION", "order_API/RUN.SERVICE"), mapping.getAllKeys());
	}

	/** Runs the step with a delta of the paths as added or changed. */
	private static void run(MethodInfoIndex methodInfos, TokenElementIndex content, HProfMethodMappingIndex mapping,
			List<String> changedPaths) throws Exception {
		// A new step per run, so no state is carried over in the synchronizer itself.
		HProfMethodMappingSynchronizer synchronizer = new HProfMethodMappingSynchronizer();
		set(synchronizer, "methodInfoIndex", methodInfos);
		set(synchronizer, "content", content);
		set(synchronizer, "mappingIndex", mapping);
		set(synchronizer, "methodInfoDelta", KeyDelta.fromStrings(
				changedPaths.stream().map(path -> "#mc#" + path).toList(), List.of()));
		// Runs the step on the fields set above.
		synchronizer.execute();
	}

	/** Sets the private field of the step. */
	private static void set(Object target, String name, Object value) throws Exception {
		// Only fields declared on the step's own class are found, and a renamed field throws here
		// and fails the test.
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		// Overwrites the private field on this instance only.
		field.set(target, value);
	}
}
