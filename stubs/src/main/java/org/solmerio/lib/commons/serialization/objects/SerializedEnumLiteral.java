// Stand-in for the host engine's org.solmerio.lib.commons.serialization.objects.SerializedEnumLiteral (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.serialization.objects;

import org.solmerio.lib.commons.serialization.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;

/** An enum constant of a Java serialization stream: the handle of its class description and its name. */
public class SerializedEnumLiteral extends SerializedEntityBase {

	/** The handle of the enum's class description. */
	private final int classHandle;

	/** The handle of the string with the constant's name. */
	private int literalNameHandle;

	/** The pool. */
	private final SerializedEntityPool pool;

	/** Creates the constant in the pool. */
	public SerializedEnumLiteral(int classHandle, SerializedEntityPool pool) {
		super(pool);
		this.classHandle = classHandle;
		this.pool = pool;
	}

	/** Returns the handle of the enum's class description. */
	public int getClassHandle() {
		return classHandle;
	}

	/** Returns the handle of the string with the constant's name. */
	public int getLiteralNameHandle() {
		return literalNameHandle;
	}

	/** Sets the handle of the string with the constant's name. */
	public void setLiteralNameHandle(int literalNameHandle) {
		this.literalNameHandle = literalNameHandle;
	}

	/** Returns the name of the constant. */
	public String getLiteralName() {
		return pool.getEntity(literalNameHandle, SerializedStringObject.class).getValue();
	}
}
