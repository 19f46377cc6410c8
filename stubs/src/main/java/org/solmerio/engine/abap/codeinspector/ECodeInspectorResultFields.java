// Stand-in for the host engine's org.solmerio.engine.abap.codeinspector.ECodeInspectorResultFields (not part of this program): only the members this program calls.
package org.solmerio.engine.abap.codeinspector;

/** The XML elements of the SAP Code Inspector results table of ABAP exports: one record ({@link #item}) per result. */
public enum ECodeInspectorResultFields {

	/** A record. */
	item,

	/** The id of the inspection. */
	INSPECID,

	/** The version of the inspection. */
	INSPECVERS,

	/** The user who ran the inspection. */
	CIUSER,

	/** The type of the inspected object. */
	OBJTYPE,

	/** The name of the inspected object. */
	OBJNAME,

	/** The test (class) that produced the result. */
	TEST,

	/** The number of errors. */
	ERRCNT,

	/** The number of consecutive results. */
	CONSECCNT,

	/** The name of the sub-object (e.g. include) the result is in. */
	SOBJNAME,

	/** The type of the sub-object. */
	SOBJTYPE,

	/** The line in the sub-object. */
	LINE,

	/** The column. */
	COL,

	/** The kind (error, warning, information). */
	KIND,

	/** The code of the result within its test. */
	CODE,

	/** The first message parameter. */
	PARAM1,

	/** The second message parameter. */
	PARAM2,

	/** The third message parameter. */
	PARAM3,

	/** The fourth message parameter. */
	PARAM4,

	/** The message text with placeholders for the parameters. */
	TEXT
}
