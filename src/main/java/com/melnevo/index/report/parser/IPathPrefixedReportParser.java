package com.melnevo.index.report.parser;

import java.util.Optional;

/** A report parser that places what it reads below a path prefix given with the upload. */
public interface IPathPrefixedReportParser {

	/** Sets the path prefix (empty for none). */
	void setPathPrefix(Optional<String> pathPrefix);
}
