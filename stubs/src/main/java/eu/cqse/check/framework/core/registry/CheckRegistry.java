// Stand-in for the host engine's eu.cqse.check.framework.core.registry.CheckRegistry (not part of this program): only the members this program calls.
package eu.cqse.check.framework.core.registry;

import eu.cqse.check.framework.core.Check;
import eu.cqse.check.framework.core.CheckException;
import eu.cqse.check.framework.core.CheckInfo;
import eu.cqse.check.framework.core.CheckInstance;

import java.util.ArrayList;
import java.util.List;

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

	/** Returns the infos of the registered checks. */
	public List<CheckInfo> getChecksInfos() {
		List<CheckInfo> infos = new ArrayList<>();
		for (Class<?> checkClass : checkClasses.values()) {
			infos.add(new CheckInfo(checkClass));
		}
		return infos;
	}

	/** Creates an instance of the registered check with the identifier. */
	public CheckInstance instantiateCheck(String checkIdentifier) throws CheckException {
		for (CheckInfo info : getChecksInfos()) {
			if (info.getIdentifier().equals(checkIdentifier)) {
				return new CheckInstance(info);
			}
		}
		throw new CheckException("No check registered with identifier " + checkIdentifier);
	}

	/** Creates instances of the registered checks with the identifiers. */
	public List<CheckInstance> instantiateChecks(List<String> checkIdentifiers) throws CheckException {
		List<CheckInstance> instances = new ArrayList<>();
		for (String identifier : checkIdentifiers) {
			instances.add(instantiateCheck(identifier));
		}
		return instances;
	}

	/** Returns the global extraction phase class of the (class) name. */
	public Class<?> getCheckPhase(String phaseName) {
		try {
			return Class.forName(phaseName);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("Unknown check phase " + phaseName, e);
		}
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
