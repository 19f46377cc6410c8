// Stand-in for the host engine's org.solmerio.engine.index.repository.svn.ExternalsSvnRepositoryView (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository.svn;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * The view on an SVN repository whose externals (svn:externals) are to be analyzed as well, restricted by the
 * externals patterns.
 * <p>
 * This stand-in does not follow externals: it sees the main repository only, like {@link PlainSvnRepositoryView},
 * and says so in the log when it is created.
 */
public class ExternalsSvnRepositoryView extends PlainSvnRepositoryView {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The patterns of the externals (target paths) to analyze. */
	private final IncludeExcludeAntPatternSupport externalsPatternSupport;

	/** Constructor. */
	public ExternalsSvnRepositoryView(SVNRepository repository, IPathPredicate isPathIncluded,
			Predicate<String> canSubPathsBeIncluded, Function<String, Optional<String>> branchNameExtractor,
			SvnLogCacheIndex logCacheIndex, IncludeExcludeAntPatternSupport externalsPatternSupport) {
		super(repository, isPathIncluded, canSubPathsBeIncluded, branchNameExtractor, logCacheIndex);
		this.externalsPatternSupport = externalsPatternSupport;
		LOGGER.warn("SVN externals of " + repository.getLocation() + " are not followed: the externals support "
				+ "of the host engine is not available; only the main repository is analyzed");
	}

	/** Returns the patterns of the externals to analyze. */
	public IncludeExcludeAntPatternSupport getExternalsPatternSupport() {
		return externalsPatternSupport;
	}
}
