// Stand-in for the host engine's eu.cqse.check.framework.core.registry.CheckRegistry (not part of this program): only the members this program calls.
package eu.cqse.check.framework.core.registry;

import eu.cqse.check.framework.core.Check;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ScanResult;

/** Keeps the custom checks, by check name. */
public class CheckRegistry {

	/** The single instance. */
	private static final CheckRegistry INSTANCE = new CheckRegistry();

	/** The check classes by the name in their {@link Check} annotation. */
	private final Map<String, Class<?>> checkClasses = new ConcurrentHashMap<>();

	/** Returns the single instance. */
	public static CheckRegistry getInstance() {
		return INSTANCE;
	}

	/** Registers the concrete classes with a {@link Check} annotation in the package (and its sub-packages). */
	public void registerChecksByServiceLoader(String packageName) {
		try (ScanResult scanResult = new ClassGraph().enableClassInfo().enableAnnotationInfo()
				.acceptPackages(packageName).scan()) {
			for (ClassInfo classInfo : scanResult.getClassesWithAnnotation(Check.class.getName())) {
				if (!classInfo.isAbstract()) {
					Class<?> checkClass = classInfo.loadClass();
					checkClasses.put(checkClass.getAnnotation(Check.class).name(), checkClass);
				}
			}
		}
	}
}
