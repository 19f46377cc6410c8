/*
 * A helper shared by the strategies: it gives a path's string form with one trailing slash
 * removed.
 */
package org.solmerio.engine.service.resource.retrieval_strategy;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

public class MetricRetrievalStrategyBase {
	protected static String stripPath(UniformPath uniformPath) {
		return StringUtils.stripSuffix(uniformPath.toString(), "/");
	}
}
