/*
 * Rewrites the stored base URI of external credentials for SCM Manager use, working on the
 * serialized entity pool for the version 90 storage. setContext must run before migrate: it reads
 * the project configurations from the migration context and builds, per account name, which
 * connectors use that account. migrate then visits each credentials object in the pool and uses
 * that map to update it in place, split it, or leave it alone. A split writes a new credentials
 * entry through addEntryToStore and points the SCM Manager connector objects held in the map at
 * the new account name.
 */
package com.melnevo.index.migration;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;
import com.melnevo.index.backup.UnmodifiableProjectConfigurationList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IStorageMigrator;
import org.solmerio.lib.commons.serialization.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedEnumLiteral;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Migrates the base URI of SCM Manager accounts so that it ends with the {@code "/scm"} suffix (a trailing
 * {@code "/"} is removed first).
 * <p>
 * Accounts that are used only by SCM Manager connectors (or have the SCM Manager connector type set and are not
 * used by any other connector) are updated in place.
 * <p>
 * Accounts that are used by SCM Manager connectors as well as by other connectors are split: a copy with the
 * updated base URI and the name suffix {@code " (SCM)"} is added, and the SCM Manager connectors are changed to
 * reference this copy. The original account stays unchanged for the other connectors.
 */
public class MigrateVersion90ScmManagerConfigurableURLSuffix extends SerializedValueMigratorBase {

	/** The full entity class name representing external credential configurations. */
	private static final String EXTERNAL_CREDENTIALS_CLASS = "org.solmerio.engine.index.accounts.ExternalCredentials";

	/**
	 * Names of the fields read from serialized credentials objects and their nested connector type
	 * info objects; lookups go by these exact strings.
	 */
	private static final String CONNECTOR_TYPE_INFO_FIELD_NAME = "connectorTypeInfo";

	private static final String BASE_URI_FIELD_NAME = "uri";

	private static final String CREDENTIALS_NAME_FIELD_NAME = "credentialsName";

	private static final String CONNECTOR_TYPE_FIELD_NAME = "connectorType";

	private static final String CONNECTOR_ENUM_FIELD_NAME = "connectorEnum";

	private static final String USERNAME_FIELD_NAME = "username";

	private static final String PASSWORD_FIELD_NAME = "password";

	/**
	 * Keyed by the connectors' "Account" option value, which is matched against the credentials
	 * name. It stays null until setContext has run, and every usage check in migrate reads it.
	 */
	private Map<String, CredentialsConnectorUsageInfo> credentialsUsagesInConnectors;

	@Override
	public void setContext(IStorageMigrator.MigrationContext migrationContext) {
		List<ProjectConfiguration> projectConfigurations = migrationContext.get(UnmodifiableProjectConfigurationList
				.class);
		credentialsUsagesInConnectors = getCredentialsUsageInConnectors(projectConfigurations);
	}

	/** Constructor. */
	public MigrateVersion90ScmManagerConfigurableURLSuffix() {
		super(true);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V90;
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws IOException {
		// A pool without this class holds no credentials, so there is nothing to migrate.
		SerializedClass serializedClass = entityPool.findClass(EXTERNAL_CREDENTIALS_CLASS);
		if (serializedClass == null) {
			return;
		}

		for (SerializedObject externalCredentialEntity : SerializedEntityUtils.findInstancesOf(serializedClass,
				entityPool)) {
			// The credentials name is the key into the usage map, so the choice of branch below
			// depends only on this name and the entity's type info.
			String credentialsName = getEntityFromHandleField(entityPool, externalCredentialEntity,
					SerializedStringObject.class, CREDENTIALS_NAME_FIELD_NAME).getValue();
			// Example: an account used by one SCM Manager connector and one Git connector fails
			// the first test and passes the second, so it is split. An account used by no
			// connector but typed as SCM Manager is updated in place. An account used only by
			// non-SCM connectors is left unchanged.
			if (isUsedByScmAndNoOtherConnector(credentialsName, externalCredentialEntity, entityPool)) {
				// update baseURI
				migrateExternalCredentialEntity(entityPool, externalCredentialEntity);
			} else if (isUsedByScmAndOtherConnector(credentialsName)) {
				splitExternalCredentialEntity(credentialsName, entityPool, externalCredentialEntity);
			}
		}
	}

	private boolean isUsedByScmAndNoOtherConnector(String credentialsName, SerializedObject externalCredentialEntity,
												   SerializedEntityPool entityPool) throws IOException {
		// The non-SCM check comes first, and hasScmType reads the entity only when no SCM Manager
		// connector references the name.
		return !isUsedByNonScmConnector(credentialsName) &&
				(isUsedByScmConnector(credentialsName) || hasScmType(externalCredentialEntity, entityPool));
	}

	private boolean isUsedByScmAndOtherConnector(String credentialsName) {
		return isUsedByScmConnector(credentialsName) && isUsedByNonScmConnector(credentialsName);
	}

	/** Returns the mapping between {@link ExternalCredentials#credentialsName} and {@link CredentialsConnectorUsageInfo} */
	private static Map<String, CredentialsConnectorUsageInfo> getCredentialsUsageInConnectors(List<ProjectConfiguration>
																									  projectConfigurations) {
		// Connectors without an "Account" option are filtered out before grouping, because
		// Collectors.groupingBy rejects null keys.
		Map<String, List<ConnectorConfiguration>> connectorsPerCredential = projectConfigurations.stream()
				.flatMap(
						projectConfiguration -> projectConfiguration.getConnectors().stream())
				.filter(connectorConfiguration -> connectorConfiguration.getOptionValue("Account") != null)
				.collect(Collectors.groupingBy(
						connectorConfiguration -> connectorConfiguration.getOptionValue("Account")));

		Map<String, CredentialsConnectorUsageInfo> result = new HashMap<>();
		for (Map.Entry<String, List<ConnectorConfiguration>> entry : connectorsPerCredential.entrySet()) {
			result.put(entry.getKey(), new CredentialsConnectorUsageInfo(entry.getValue()));
		}
		return result;
	}

	private static void migrateExternalCredentialEntity(SerializedEntityPool entityPool,
														SerializedObject entity) throws IOException {
		String uri = getUpdatedScmBaseUri(entity, entityPool);

		// Stores a new string object created in the pool and points the uri field at its handle;
		// the username, password and name fields are not touched.
		entity.setFieldValue(BASE_URI_FIELD_NAME, new SerializedStringObject(uri, entityPool).getHandle());
	}

	private void splitExternalCredentialEntity(String credentialsName, SerializedEntityPool entityPool,
											   SerializedObject entity) throws IOException {
		// The copy is a live ExternalCredentials object rather than a serialized entity, so it
		// goes into the store through addEntryToStore instead of the pool.
		ExternalCredentials newExternalCredentials = copyCredentialsWithNewUrl(credentialsName, entityPool, entity);

		addEntryToStore(newExternalCredentials.credentialsName, newExternalCredentials);

		// Runs after the new entry is stored so that SCM Manager connectors only ever name an
		// account that exists; non-SCM connectors keep the original name.
		updateScmConnectors(credentialsName, newExternalCredentials.credentialsName);
	}

	private static ExternalCredentials copyCredentialsWithNewUrl(String credentialsName,
																 SerializedEntityPool entityPool,
																 SerializedObject entity) throws IOException {
		String uri = getUpdatedScmBaseUri(entity, entityPool);

		String username = getEntityFromHandleField(entityPool, entity, SerializedStringObject.class,
				USERNAME_FIELD_NAME).getValue();

		String password = getEntityFromHandleField(entityPool, entity, SerializedStringObject.class,
				PASSWORD_FIELD_NAME).getValue();

		// Example: an account named "Build" gets a copy named "Build (SCM)".
		String newCredentialsName = credentialsName + " (SCM)";

		return new ExternalCredentials(newCredentialsName, uri, username, password,
				new ExternalCredentials.ConnectorTypeInfo(EConnectorType.SOURCE_CODE_REPOSITORY,
						ERepositoryConnector.SCM_MANAGER));
	}

	private void updateScmConnectors(String oldCredentialsName, String newCredentialsName) {
		// get without a default works here because a split is only reached after
		// isUsedByScmConnector found an entry for this name.
		List<ConnectorConfiguration> scmConnectors =
				credentialsUsagesInConnectors.get(oldCredentialsName).getScmConnectors();
		for (ConnectorConfiguration scmConnector : scmConnectors) {
			scmConnector.setOptionValue("Account", newCredentialsName);
		}
	}

	private static String getUpdatedScmBaseUri(SerializedObject entity,
											   SerializedEntityPool entityPool) throws IOException {
		String baseUri = getEntityFromHandleField(entityPool, entity, SerializedStringObject.class,
				BASE_URI_FIELD_NAME).getValue();

		String normalizedBaseUri = StringUtils.stripSuffix(baseUri, "/");
		return StringUtils.ensureEndsWith(normalizedBaseUri, "/scm");
	}

	/**
	 * Returns {@code true} if the given credentials entity has the source code repository connector type with
	 * {@link ERepositoryConnector#SCM_MANAGER} set.
	 */
	private static boolean hasScmType(SerializedObject externalCredentialsEntity,
									  SerializedEntityPool entityPool) throws IOException {
		SerializedObject connectorTypeInfo = getEntityFromHandleField(entityPool, externalCredentialsEntity,
				SerializedObject.class, CONNECTOR_TYPE_INFO_FIELD_NAME);
		// Credentials with no connector type info cannot carry the SCM Manager type.
		if (connectorTypeInfo == null) {
			return false;
		}

		String connectorType = getEntityFromHandleField(entityPool, connectorTypeInfo, SerializedEnumLiteral.class,
				CONNECTOR_TYPE_FIELD_NAME).getLiteralName();
		String connectorEnum = getEntityFromHandleField(entityPool, connectorTypeInfo, SerializedEnumLiteral.class,
				CONNECTOR_ENUM_FIELD_NAME).getLiteralName();

		// The serialized enum literals are compared by constant name, so both the connector type
		// and the repository connector must match.
		return connectorType.equals(EConnectorType.SOURCE_CODE_REPOSITORY.name()) && connectorEnum.equals(
				ERepositoryConnector.SCM_MANAGER.name());
	}

	private boolean isUsedByScmConnector(String credentialsName) {
		// Accounts that no connector references have no entry, and getOrDefault then gives null,
		// which counts as not used.
		CredentialsConnectorUsageInfo credentialsUsage = credentialsUsagesInConnectors.getOrDefault(credentialsName,
				null);
		return credentialsUsage != null && credentialsUsage.isUsedByScmConnectors();
	}

	private boolean isUsedByNonScmConnector(String credentialsName) {
		CredentialsConnectorUsageInfo credentialsUsage = credentialsUsagesInConnectors.getOrDefault(credentialsName,
				null);
		return credentialsUsage != null && credentialsUsage.isUsedByNonScmConnectors();
	}

	/**
	 * Resolves a pool-handle reference field to the target entity.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends SerializedEntityBase> T getEntityFromHandleField(SerializedEntityPool entityPool,
																			   SerializedObject entity, Class<T> clazz,
																			   String fieldName) throws IOException {
		// Reference fields hold an Integer handle into the pool rather than the object itself; an
		// unset field yields null instead of a lookup.
		Object handle = entity.getFieldValue(fieldName);
		if (handle == null) {
			return null;
		}
		return entityPool.getEntity((Integer) handle, clazz);
	}

	/** Contains data about a credentials' usage in existing connectors. */
	private static class CredentialsConnectorUsageInfo {
		/**
		 * Set when at least one connector using the account has a type other than SCM Manager.
		 */
		private boolean usedByNonScmConnectors;

		/**
		 * Holds the same connector objects as the project configurations, so option changes made
		 * through this list reach those configurations.
		 */
		private final List<ConnectorConfiguration> scmConnectors = new ArrayList<>();

		private CredentialsConnectorUsageInfo(List<ConnectorConfiguration> connectors) {
			for (ConnectorConfiguration connector : connectors) {
				// The connector type string is compared with the readable name of SCM Manager.
				// Example: connectors typed [SCM Manager, SCM Manager, Git] put two entries in
				// scmConnectors and set the non-SCM flag.
				if (ERepositoryConnector.SCM_MANAGER.getReadableName().equals(connector.getType())) {
					scmConnectors.add(connector);
				} else {
					usedByNonScmConnectors = true;
				}
			}
		}

		/** Returns {@code true}, if the credentials are used by any SCM connector. */
		private boolean isUsedByScmConnectors() {
			// True when at least one SCM Manager connector was collected in the constructor.
			return scmConnectors != null && !scmConnectors.isEmpty();
		}

		/** Returns {@code true}, if the credentials are used by any non-SCM connector. */
		private boolean isUsedByNonScmConnectors() {
			return usedByNonScmConnectors;
		}

		/** Returns a list of connectors of SCM types that are referenced by the respective credentials. */
		private List<ConnectorConfiguration> getScmConnectors() {
			// Returns the internal list itself, which updateScmConnectors relies on to change the
			// connectors in place.
			return scmConnectors;
		}
	}
}
