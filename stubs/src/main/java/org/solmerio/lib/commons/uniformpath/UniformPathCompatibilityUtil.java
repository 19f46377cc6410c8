// Stand-in for the host engine's org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.uniformpath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.PairList;

/** Converts between uniform paths in string form and {@link UniformPath}s. */
public final class UniformPathCompatibilityUtil {

	private UniformPathCompatibilityUtil() {
		// static utility
	}

	/**
	 * Parses the string form of a uniform path: a first segment that is the prefix of a type gives that type,
	 * else the path is a code path. Empty segments (double or trailing '/') are dropped.
	 */
	public static UniformPath convert(String uniformPath) {
		List<String> segments = RelativeUniformPath.split(uniformPath);
		for (UniformPath.EType type : UniformPath.EType.values()) {
			if (!type.getPrefix().isEmpty() && !segments.isEmpty() && segments.get(0).equals(type.getPrefix())) {
				return new UniformPath(type, segments.subList(1, segments.size()));
			}
		}
		return new UniformPath(UniformPath.EType.CODE, segments);
	}

	/** Parses the string form of a relative uniform path. */
	public static RelativeUniformPath convertRelative(String relativePath) {
		return new RelativeUniformPath(RelativeUniformPath.split(relativePath));
	}

	/** Converts each of the uniform paths in string form. */
	public static List<UniformPath> convertCollection(Collection<String> uniformPaths) {
		List<UniformPath> result = new ArrayList<>(uniformPaths.size());
		for (String uniformPath : uniformPaths) {
			result.add(convert(uniformPath));
		}
		return result;
	}

	/** Converts each of the uniform paths in string form. */
	public static Set<UniformPath> convertSet(Collection<String> uniformPaths) {
		return new HashSet<>(convertCollection(uniformPaths));
	}

	/** Returns the string forms of the uniform paths. */
	public static Set<String> asUniformPathStringSet(Collection<UniformPath> uniformPaths) {
		Set<String> result = new HashSet<>();
		for (UniformPath uniformPath : uniformPaths) {
			result.add(uniformPath.toString());
		}
		return result;
	}

	/** Returns the pairs with the uniform paths in string form. */
	public static <T> PairList<String, T> convertPairList(PairList<UniformPath, T> pairs) {
		PairList<String, T> result = new PairList<>(pairs.size());
		for (int i = 0; i < pairs.size(); i++) {
			result.add(pairs.getFirst(i).toString(), pairs.getSecond(i));
		}
		return result;
	}

	/** Returns the pairs with the uniform paths (given as strings) as {@link UniformPath}s. */
	public static <T> PairList<UniformPath, T> convertToUniformPathPairList(PairList<String, T> pairs) {
		PairList<UniformPath, T> result = new PairList<>(pairs.size());
		for (int i = 0; i < pairs.size(); i++) {
			result.add(convert(pairs.getFirst(i)), pairs.getSecond(i));
		}
		return result;
	}
}
