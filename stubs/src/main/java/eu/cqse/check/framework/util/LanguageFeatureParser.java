// Stand-in for the host engine's eu.cqse.check.framework.util.LanguageFeatureParser (not part of this program): only the members this program calls.
package eu.cqse.check.framework.util;

import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/** Knows language features that checks ask about: generic exception classes, annotations, packages. */
public class LanguageFeatureParser {

	/** The parser for Java. */
	public static final LanguageFeatureParser JAVA = new LanguageFeatureParser(
			Set.of("Exception", "java.lang.Exception", "RuntimeException", "java.lang.RuntimeException", "Throwable",
					"java.lang.Throwable", "Error", "java.lang.Error"));

	/** The parser for C#. */
	public static final LanguageFeatureParser CS = new LanguageFeatureParser(
			Set.of("Exception", "System.Exception", "SystemException", "System.SystemException",
					"ApplicationException", "System.ApplicationException"));

	/** The parser for Objective-C. */
	public static final LanguageFeatureParser OBJECTIVE_C = new LanguageFeatureParser(Set.of("NSException", "id"));

	/** The names of the generic (catch-all) exception classes. */
	private final Set<String> genericExceptionClasses;

	private LanguageFeatureParser(Set<String> genericExceptionClasses) {
		this.genericExceptionClasses = genericExceptionClasses;
	}

	/** Returns whether the class is a generic (catch-all) exception class of the language. */
	public boolean isGenericExceptionClass(String className) {
		return genericExceptionClasses.contains(className.trim());
	}

	/** Returns the annotations of the entity: the annotation entities right before it among its siblings. */
	public List<ShallowEntity> getAnnotations(ShallowEntity entity) {
		List<ShallowEntity> annotations = new ArrayList<>();
		if (entity.getParent() == null) {
			return annotations;
		}
		List<ShallowEntity> siblings = entity.getParent().getChildren();
		for (int i = siblings.indexOf(entity) - 1; i >= 0 && isAnnotation(siblings.get(i)); i--) {
			annotations.add(0, siblings.get(i));
		}
		return annotations;
	}

	private static boolean isAnnotation(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.META && "annotation".equals(entity.getSubtype());
	}

	/** Returns the name of the package declared among the (top-level) entities, if any. */
	public Optional<String> getPackageName(List<ShallowEntity> entities) {
		return entities.stream()
				.filter(entity -> entity.getType() == EShallowEntityType.META && "package".equals(entity.getSubtype()))
				.map(ShallowEntity::getName).findFirst();
	}
}
