// Stand-in for the host engine's eu.cqse.check.framework.typetracker.ITypeInfoExtractor (not part of this program): only the members this program calls.
package eu.cqse.check.framework.typetracker;

import java.util.List;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/** Extracts the variables an entity declares (for a method: its parameters). */
public interface ITypeInfoExtractor {

	/** Returns the variables the entity itself declares (not those of its children). */
	List<TypedVariable> extract(ShallowEntity entity);
}
