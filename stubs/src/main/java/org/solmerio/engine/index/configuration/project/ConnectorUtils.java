// Stand-in for the host engine's org.solmerio.engine.index.configuration.project.ConnectorUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.project;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/** Helpers for connector configurations: loading and validating connectors, parsing configured dates. */
public class ConnectorUtils {

	/** Relative dates such as "1 year ago" or "3 weeks ago". */
	private static final Pattern RELATIVE_DATE_PATTERN = Pattern.compile("(\\d+)\\s*(day|week|month|year)s?\\s+ago",
			Pattern.CASE_INSENSITIVE);

	/** Fails if one of the patterns is no valid regular expression. */
	public static void validateRegexPattern(String displayName, List<String> patterns)
			throws ConnectorValidationException {
		if (patterns == null) {
			return;
		}
		for (String pattern : patterns) {
			validateRegexPattern(displayName, pattern);
		}
	}

	/** Fails if the pattern is no valid regular expression; an empty pattern is valid. */
	public static void validateRegexPattern(String displayName, String pattern) throws ConnectorValidationException {
		compile(displayName, pattern);
	}

	/** Fails if the pattern is no valid regular expression or has no capturing group; an empty pattern is valid. */
	public static void validateCapturingGroupInRexegPattern(String pattern, String displayName)
			throws ConnectorValidationException {
		Pattern compiled = compile(displayName, pattern);
		if (compiled != null && compiled.matcher("").groupCount() < 1) {
			throw new ConnectorValidationException(
					"The " + displayName + " '" + pattern + "' must contain a capturing group");
		}
	}

	private static Pattern compile(String displayName, String pattern) throws ConnectorValidationException {
		if (pattern == null || pattern.isEmpty()) {
			return null;
		}
		try {
			return Pattern.compile(pattern);
		} catch (PatternSyntaxException e) {
			throw new ConnectorValidationException(
					"Invalid " + displayName + " pattern '" + pattern + "': " + e.getMessage(), e);
		}
	}

	/** Fails if the value is neither empty nor a date (yyyy-MM-dd[THH:mm[:ss]] or relative, e.g. "1 year ago"). */
	public static void validateTimestamp(String value) throws ConnectorValidationException {
		if (value != null && !value.isBlank() && parseDate(value).isEmpty()) {
			throw new ConnectorValidationException("Invalid date '" + value + "': use yyyy-MM-dd or e.g. '1 year ago'");
		}
	}

	/**
	 * Replaces a relative date (e.g. "1 year ago") by the date it means today (yyyy-MM-dd); other values are returned
	 * unchanged.
	 */
	public static String replaceRelativeDate(String value) {
		if (value == null) {
			return null;
		}
		Matcher matcher = RELATIVE_DATE_PATTERN.matcher(value.trim());
		if (!matcher.matches()) {
			return value;
		}
		long amount = Long.parseLong(matcher.group(1));
		LocalDate today = LocalDate.now();
		LocalDate date = switch (matcher.group(2).toLowerCase()) {
			case "day" -> today.minusDays(amount);
			case "week" -> today.minusWeeks(amount);
			case "month" -> today.minusMonths(amount);
			default -> today.minusYears(amount);
		};
		return date.toString();
	}

	/** Parses a configured date (absolute or relative); a date without time is its start of day. */
	public static Optional<ZonedDateTime> parseDate(String value) {
		return parse(value, false);
	}

	/** Parses a configured date (absolute or relative); a date without time is its end of day. */
	public static Optional<ZonedDateTime> parseDateGetEndOfDay(String value) {
		return parse(value, true);
	}

	/** Returns the timestamp (milliseconds) of a configured end date (a date without time is its end of day). */
	public static Optional<Long> getTimestampForEndDate(String value) {
		return parseDateGetEndOfDay(value).map(date -> date.toInstant().toEpochMilli());
	}

	private static Optional<ZonedDateTime> parse(String value, boolean endOfDay) {
		if (value == null || value.isBlank()) {
			return Optional.empty();
		}
		String date = replaceRelativeDate(value.trim());
		ZoneId zone = ZoneId.systemDefault();
		try {
			LocalDate day = LocalDate.parse(date);
			if (endOfDay) {
				return Optional.of(day.plusDays(1).atStartOfDay(zone).minusNanos(1_000_000));
			}
			return Optional.of(day.atStartOfDay(zone));
		} catch (DateTimeParseException e) {
			// not a plain date
		}
		try {
			return Optional.of(LocalDateTime.parse(date).atZone(zone));
		} catch (DateTimeParseException e) {
			return Optional.empty();
		}
	}

	/** Returns the type of the repository connector with the identifier, if there is one. */
	public static Optional<ERepositoryConnector> getRepositoryConnectorType(List<ConnectorConfiguration> connectors,
			String identifier) {
		return connectors.stream().filter(connector -> identifier.equals(connector.getIdentifier()))
				.map(connector -> ERepositoryConnector.findByReadableName(connector.getType()))
				.filter(Objects::nonNull).findFirst();
	}

	/** Returns the project's connectors of the repository connector type. */
	public static List<ConnectorConfiguration> getRepositoryConnectors(MetaIndex metaIndex,
			ERepositoryConnector type) throws StorageException {
		ProjectConfiguration configuration = metaIndex.getValue(ProjectConfiguration.class);
		if (configuration == null) {
			return new ArrayList<>();
		}
		return new ArrayList<>(configuration.getConnectorsByName(type.getReadableName()));
	}

	/**
	 * Loads the (first) connector of the issue tracker from the stored configuration of the project and initializes
	 * it; fails if the project has no such connector.
	 */
	public static ConnectorDescriptorBase loadIssueTrackerConnectorFromStorage(InternalProjectId projectId,
			org.solmerio.engine.index.IndexLayer indexLayer,
			org.solmerio.engine.index.configuration.model.EIssueTracker issueTracker)
			throws StorageException, ProjectConfigurationException {
		ProjectConfiguration configuration = ProjectConfigurationUtils.getProjectConfiguration(projectId, indexLayer);
		List<ConnectorConfiguration> connectors = new ArrayList<>();
		if (configuration != null) {
			connectors.addAll(configuration.getConnectorsByName(issueTracker.getReadableName()));
		}
		if (connectors.isEmpty()) {
			throw new ProjectConfigurationException(
					"The project has no " + issueTracker.getReadableName() + " connector");
		}
		org.solmerio.engine.persistence.index.schema.GlobalStorageSystem globalStorageSystem = indexLayer
				.openGlobalStorageSystem();
		ConfigurationInitializationContext context = new ConfigurationInitializationContext(indexLayer,
				globalStorageSystem,
				globalStorageSystem.openGlobalIndex(org.solmerio.engine.index.accounts.ExternalCredentialsIndex.class),
				projectId, Optional.empty(), ConfigurationInitializationContext.EInitializationReason.OTHER);
		return loadConnector(connectors.get(0), context, projectId);
	}

	/** Creates the connector descriptor of the configuration and initializes it for the project. */
	public static ConnectorDescriptorBase loadConnector(ConnectorConfiguration configuration,
			ConfigurationInitializationContext context, InternalProjectId projectId)
			throws ProjectConfigurationException {
		ConnectorDescriptorBase connector = ProjectCreator.createConnector(configuration);
		try {
			connector.init(new ConfigurationInitializationContext(context.getIndexLayer(),
					context.getGlobalStorageSystem(), context.getExternalCredentialsProvider(), projectId,
					context.getUsername(), context.getReason()));
		} catch (StorageException e) {
			throw new ProjectConfigurationException(e);
		}
		return connector;
	}

	/** Loads the connector (see {@link #loadConnector}) and validates it. */
	public static void loadAndValidateConnector(ConnectorConfiguration configuration,
			ConfigurationInitializationContext context, InternalProjectId projectId)
			throws ProjectConfigurationException {
		ConnectorDescriptorBase connector = loadConnector(configuration, context, projectId);
		try {
			connector.validate();
		} catch (ConnectorValidationException e) {
			throw new ProjectConfigurationException(
					"Invalid connector " + configuration.getType() + ": " + e.getMessage(), e);
		}
	}
}
