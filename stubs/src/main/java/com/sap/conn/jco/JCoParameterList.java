// Stand-in for the vendor library SAP JCo's com.sap.conn.jco.JCoParameterList (not served by any registry): only the members this program calls.
package com.sap.conn.jco;

/** The import or export parameters of an ABAP function. */
public interface JCoParameterList extends Iterable<JCoField> {

	/** Returns the value of the parameter as bytes. */
	byte[] getByteArray(String name);

	/** Returns the value of the parameter as character. */
	char getChar(String name);

	/** Returns the value of the parameter as string. */
	String getString(String name);

	/** Returns the value of the parameter as integer. */
	int getInt(String name);

	/** Sets the parameter to the string. */
	void setValue(String name, String value);

	/** Sets the parameter to the bytes. */
	void setValue(String name, byte[] value);
}
