package com.melnevo.index.repository.artifact_store;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Repository commits are using artifacts as a "timestamp" for placing commits in order and assigning those timestamps
 * between commits. In order to ensure that there are no two commits for the same branch, but different jobs/build
 * numbers, the results are offset. This value cannot be calculated from one job, thus we always take the full
 * artifactory view into account and therefore assign different offsets. The
 * {@link CommitTimestampAdjustingDecorator} is just a wrapper for
 * {@link ERevisionInterpretationFactory.IRevisionInterpretation} which is used for creating the artifactory commit
 * tree.
 */
public class CommitTimestampAdjustingDecorator
		implements ERevisionInterpretationFactory.IRevisionInterpretation {

	/**
	 * The timestamps are adjusted by placing all results for the code connectors and then all results for all report
	 * based connectors. This is the margin between the highest code connector offset and the first report based
	 * connector.
	 */
	private static final int REPORT_BASED_CONNECTOR_MARGIN = 20;

	/** The offset between two consecutive report based connectors. */
	private static final int REPORT_BASED_CONNECTOR_COMMIT_ID_MARGIN = 1;

	/**
	 * Added to every interpreted timestamp so that connectors pointing at the same revision get
	 * distinct commits.
	 */
	private final int forwardAdjustment;

	private final ERevisionInterpretationFactory.IRevisionInterpretation revisionInterpretation;

	/**
	 * Private, so instances come only from create and the adjustment always comes from the
	 * connector list.
	 */
	private CommitTimestampAdjustingDecorator(
			ERevisionInterpretationFactory.IRevisionInterpretation revisionInterpretation, int forwardAdjustment) {
		Preconditions.checkNotNull(revisionInterpretation);
		// Zero is allowed and means the wrapped result passes through untouched.
		Preconditions.checkArgument(forwardAdjustment >= 0, "Negative forward adjustment is not possible.");
		this.forwardAdjustment = forwardAdjustment;
		this.revisionInterpretation = revisionInterpretation;
	}

	/**
	 * Example: a resolved timestamp of 1000 with a forward adjustment of 21 becomes 1021. The
	 * branch name is kept.
	 */
	@Override
	public Optional<CommitDescriptor> interpretRevision(String revision, String branchName) throws RepositoryException {
		Optional<CommitDescriptor> commit = revisionInterpretation.interpretRevision(revision, branchName);
		// With zero adjustment, the wrapped result is returned unchanged.
		if (forwardAdjustment == 0) {
			return commit;
		}

		// An empty result stays empty. A new descriptor is built instead of changing the wrapped
		// one.
		return commit.map(unadjustedCommit -> new CommitDescriptor(unadjustedCommit.getBranchName(),
				unadjustedCommit.getTimestamp() + forwardAdjustment));
	}

	/**
	 * Creates a timestamp adjusting decorator
	 *
	 * @param revisionInterpretation
	 *            the unadjusted implementation of the IRevisionInterpretation
	 * @param connectors
	 *            all connectors; only artifact store connectors are taken into account
	 * @param repositoryIdentifier
	 *            the identifier of the connector
	 */
	public static CommitTimestampAdjustingDecorator create(
			ERevisionInterpretationFactory.IRevisionInterpretation revisionInterpretation,
			List<ConnectorConfiguration> connectors, String repositoryIdentifier) {
		Preconditions.checkNotNull(revisionInterpretation);
		Preconditions.checkNotNull(connectors);
		Preconditions.checkNotNull(repositoryIdentifier);

		// Fresh lists, so sorting them later does not reorder the caller's connector list.
		List<ConnectorConfiguration> codeConnectors = new ArrayList<>();
		List<ConnectorConfiguration> connectorsWithReports = new ArrayList<>();
		// Code connectors have no value for the report mapping option.
		for (ConnectorConfiguration connector : connectors) {
			// Only artifact store connectors (Artifactory, S3) share the offset space; all other types are ignored.
			ERepositoryConnector type = ERepositoryConnector.findByReadableName(connector.getType());
			// Every other type is skipped, including any type the readable-name lookup does not
			// know.
			if (type != ERepositoryConnector.ARTIFACTORY && type != ERepositoryConnector.S3) {
				continue;
			}
			// The option is looked up by its display name; an empty value puts the connector in
			// the code group.
			String reportMapping = connector.getOptionValue("Analysis report mapping");
			if (StringUtils.isEmpty(reportMapping)) {
				codeConnectors.add(connector);
			} else {
				connectorsWithReports.add(connector);
			}
		}

		// Connectors sorted by identifier give offsets that stay stable however the connectors are
		// ordered.
		int forwardAdjustment = determineForwardAdjustment(codeConnectors, connectorsWithReports, repositoryIdentifier);

		return new CommitTimestampAdjustingDecorator(revisionInterpretation, forwardAdjustment);
	}

	/**
	 * Sorts both lists in place before searching them.
	 */
	private static int determineForwardAdjustment(List<ConnectorConfiguration> codeConnectors,
			List<ConnectorConfiguration> connectorsWithReports, String repositoryIdentifier) {
		codeConnectors.sort(Comparator.comparing(ConnectorConfiguration::getIdentifier));
		connectorsWithReports.sort(Comparator.comparing(ConnectorConfiguration::getIdentifier));

		// Code connectors are searched first, so an identifier present in both lists gets the code
		// offset. With duplicate identifiers the first sorted match wins.
		for (int i = 0; i < codeConnectors.size(); i++) {
			ConnectorConfiguration connectorConfiguration = codeConnectors.get(i);
			if (connectorConfiguration.getIdentifier().equals(repositoryIdentifier)) {
				// Code connectors use their sorted index as the offset: 0, 1, 2 and so on.
				return i;
			}
		}

		// Example: with one code connector and two report connectors, the report connectors get 20
		// and 21, the same as with no code connectors.
		for (int i = 0; i < connectorsWithReports.size(); i++) {
			ConnectorConfiguration connectorConfiguration = connectorsWithReports.get(i);
			if (connectorConfiguration.getIdentifier().equals(repositoryIdentifier)) {
				int highestCodeConnectorOffset = getHighestCodeConnectorOffset(codeConnectors);
				// Example: with 3 code connectors the highest offset is 2, so report connectors
				// get 22, 23 and so on.
				return highestCodeConnectorOffset + REPORT_BASED_CONNECTOR_MARGIN
						+ i * CommitTimestampAdjustingDecorator.REPORT_BASED_CONNECTOR_COMMIT_ID_MARGIN;
			}
		}

		// An identifier that matches no artifact store connector gets no adjustment.
		return 0;
	}

	/**
	 * The last index of the sorted code list. One code connector and none both give 0.
	 */
	private static int getHighestCodeConnectorOffset(List<ConnectorConfiguration> codeConnectors) {
		if (codeConnectors.isEmpty()) {
			return 0;
		}
		// With no code connectors this gives 0, so report connectors start at 20.
		return codeConnectors.size() - 1;
	}
}
