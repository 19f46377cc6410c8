// Stand-in for the host engine's org.solmerio.engine.persistence.index.IndexCrawler (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index;

import java.util.ArrayList;
import java.util.List;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ScanResult;

/** Finds the index classes on the class path. */
public class IndexCrawler {

	/** The packages searched for indexes. */
	private static final String[] PACKAGES = { "com.melnevo", "org.solmerio" };

	/** Returns all concrete classes with an {@link Index} annotation that implement {@link IGlobalIndex}. */
	public static List<Class<? extends IGlobalIndex>> collectGlobalIndices() {
		List<Class<? extends IGlobalIndex>> result = new ArrayList<>();
		try (ScanResult scanResult = new ClassGraph().enableClassInfo().enableAnnotationInfo()
				.acceptPackages(PACKAGES).scan()) {
			for (ClassInfo classInfo : scanResult.getClassesWithAnnotation(Index.class.getName())) {
				if (classInfo.isAbstract() || !classInfo.implementsInterface(IGlobalIndex.class.getName())) {
					continue;
				}
				result.add(classInfo.loadClass(IGlobalIndex.class));
			}
		}
		return result;
	}
}
