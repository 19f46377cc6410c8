package com.melnevo.index.report.parser;

import com.melnevo.index.testgap.abap.AbapScovMethodMappingIndex;

/** A report parser for ABAP coverage (scov) reports, which maps the reported methods with a mapping index. */
public interface IAbapScovHandlingParser {

	/** Sets the index that maps the methods named in scov reports to their locations. */
	void setAbapScovMethodMappingIndex(AbapScovMethodMappingIndex index);
}
