package org.solmerio.engine.service.resource.resolution_strategy;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

public class ResourceResolutionStrategyBase {

    /**
     * Transforms the uniform path to a String and removes a trailing slash.
     */
    protected static String stripPath(UniformPath uniformPath) {
        // Only one trailing slash is removed, so "a/b/" and "a/b" both resolve to the same key.
        return StringUtils.stripSuffix(uniformPath.toString(), "/");
    }
}
