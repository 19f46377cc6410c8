// Stand-in for the host engine's eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils (not part of this program): only the members this program calls.
package eu.cqse.check.framework.shallowparser.framework;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

/** Helpers to walk and search trees of shallow entities. */
public class ShallowEntityTraversalUtils {

	/** Returns the entities and all their descendants matching the predicate, in pre-order. */
	public static List<ShallowEntity> selectEntities(Collection<ShallowEntity> entities,
			Predicate<ShallowEntity> predicate) {
		List<ShallowEntity> result = new ArrayList<>();
		for (ShallowEntity entity : entities) {
			if (predicate.test(entity)) {
				result.add(entity);
			}
			result.addAll(selectEntities(entity.getChildren(), predicate));
		}
		return result;
	}

	/** Returns the entities (and descendants) of the type, in pre-order. */
	public static List<ShallowEntity> listEntitiesOfType(Collection<ShallowEntity> entities, EShallowEntityType type) {
		return selectEntities(entities, entity -> entity.getType() == type);
	}

	/** Returns the entities (and descendants) of one of the types, in pre-order. */
	public static List<ShallowEntity> listEntitiesOfTypes(Collection<ShallowEntity> entities,
			Set<EShallowEntityType> types) {
		return selectEntities(entities, entity -> types.contains(entity.getType()));
	}

	/** Returns the methods that are not nested in another method. */
	public static List<ShallowEntity> listMethodsNonRecursive(Collection<ShallowEntity> entities) {
		List<ShallowEntity> result = new ArrayList<>();
		for (ShallowEntity entity : entities) {
			if (entity.getType() == EShallowEntityType.METHOD) {
				result.add(entity);
			} else {
				result.addAll(listMethodsNonRecursive(entity.getChildren()));
			}
		}
		return result;
	}

	/** Returns the innermost entity whose lines (1-based) contain the line. */
	public static Optional<ShallowEntity> findEntityForLine(int line, Collection<ShallowEntity> entities) {
		for (ShallowEntity entity : entities) {
			if (entity.getStartLine() <= line && line <= entity.getEndLine()) {
				return Optional.of(findEntityForLine(line, entity.getChildren()).orElse(entity));
			}
		}
		return Optional.empty();
	}

	/**
	 * Returns the innermost entity whose lines contain the line; if there is none and following lines are searched, the
	 * first entity starting after the line.
	 */
	public static Optional<ShallowEntity> findEntityForLine(int line, Collection<ShallowEntity> entities,
			boolean searchFollowingLines) {
		Optional<ShallowEntity> entity = findEntityForLine(line, entities);
		if (entity.isPresent() || !searchFollowingLines) {
			return entity;
		}
		return selectEntities(entities, candidate -> candidate.getStartLine() > line).stream().findFirst();
	}

	/** Returns the entity itself or its nearest ancestor matching the predicate. */
	public static Optional<ShallowEntity> findEntityOrParentEntity(ShallowEntity entity,
			Predicate<ShallowEntity> predicate) {
		for (ShallowEntity current = entity; current != null; current = current.getParent()) {
			if (predicate.test(current)) {
				return Optional.of(current);
			}
		}
		return Optional.empty();
	}

	/** Returns the nearest ancestor of the entity (not the entity itself) matching the predicate. */
	public static Optional<ShallowEntity> findParentEntity(ShallowEntity entity, Predicate<ShallowEntity> predicate) {
		if (entity.getParent() == null) {
			return Optional.empty();
		}
		return findEntityOrParentEntity(entity.getParent(), predicate);
	}

	/** Returns the next sibling of the entity, or {@code null} (also for a top-level entity, which knows no siblings). */
	public static ShallowEntity getSubsequentEntity(ShallowEntity entity) {
		if (entity.getParent() == null) {
			return null;
		}
		List<ShallowEntity> siblings = entity.getParent().getChildren();
		int index = siblings.indexOf(entity);
		if (index + 1 < siblings.size()) {
			return siblings.get(index + 1);
		}
		return null;
	}

	/**
	 * Walks the entities in pre-order and gives the visitor each entity with its key (the indexes leading to it:
	 * index in the list, then in the children and so on). Where the visitor returns false, the children are skipped.
	 */
	public static void traverseWithKey(List<ShallowEntity> entities, BiPredicate<int[], ShallowEntity> visitor) {
		traverseWithKey(entities, new int[0], visitor);
	}

	/** Walks the entities below the key prefix. */
	private static void traverseWithKey(List<ShallowEntity> entities, int[] prefix,
			BiPredicate<int[], ShallowEntity> visitor) {
		for (int i = 0; i < entities.size(); i++) {
			int[] key = Arrays.copyOf(prefix, prefix.length + 1);
			key[prefix.length] = i;
			if (visitor.test(key, entities.get(i))) {
				traverseWithKey(entities.get(i).getChildren(), key, visitor);
			}
		}
	}

	/** Returns the entity the key (see {@link #traverseWithKey}) leads to, or {@code null}. */
	public static ShallowEntity getEntityFromListWithKey(List<ShallowEntity> entities, int[] key) {
		ShallowEntity entity = null;
		List<ShallowEntity> current = entities;
		for (int index : key) {
			if (current == null || index < 0 || index >= current.size()) {
				return null;
			}
			entity = current.get(index);
			current = entity.getChildren();
		}
		return entity;
	}

	/** Returns the sibling before the entity (among its parent's children), {@code null} if there is none. */
	public static ShallowEntity getPreviousEntity(ShallowEntity entity) {
		if (entity.getParent() == null) {
			return null;
		}
		List<ShallowEntity> siblings = entity.getParent().getChildren();
		int index = siblings.indexOf(entity);
		if (index <= 0) {
			return null;
		}
		return siblings.get(index - 1);
	}
}
