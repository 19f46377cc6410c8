/*
 * Rewrites the server-level GitHub installation index into two kinds of entries, driven by the
 * GitHub application description stored among the server options. The server options store is
 * passed through unchanged. If no application description is stored, the method returns right
 * away. Otherwise every existing key of the GitHub store is copied to an organisation key built
 * from the server URL. Each installation id read from those keys is then mapped to the application
 * id in a compressed output store.
 */
package com.melnevo.index.migration.githubinstallation_v104;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.index.repository.git.github.GitHubInstallationIndex;

import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IMultiStoreMigrator;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This migrator is used to migrate the github installation index to version
 * 104.
 *
 * The github installation index (on server level and not inside job) is
 * filled with two kinds of entries: One maps the server and organisation to
 * the application installation id. The other one maps an installation id to
 * the application id.
 * */
public class MigrateVersionV104GitHubInstallationIndexMigrator implements IMultiStoreMigrator {

    private static final String SERVER_OPTION_INDEX_NAME = "server-options";
    private static final String GITHUB_INSTALLATION_INDEX_NAME = "github-installations";
    /**
     * Key under which the serialized application description sits in the server options store.
     */
    private static final byte[] OPTION_NAME = StringUtils
            .stringToBytes("server:auth.github.application/github-app");

    @Override
    public Set<String> getInputStoreNames() {
        return CollectionUtils.asHashSet(SERVER_OPTION_INDEX_NAME, GITHUB_INSTALLATION_INDEX_NAME);
    }

    @Override
    public Set<String> getOutputStoreNames() {
        return CollectionUtils.asHashSet(SERVER_OPTION_INDEX_NAME, GITHUB_INSTALLATION_INDEX_NAME);
    }

    @Override
    public void migrate(Map<String, IStore> inputStoresByName, Map<String, IStore> outputStoresByName)
            throws StorageException {
        IStore serverOptionsStore = inputStoresByName.get(SERVER_OPTION_INDEX_NAME);
        // This comes before the early return, so the server options always reach the output.
        outputStoresByName.put(SERVER_OPTION_INDEX_NAME, serverOptionsStore);

        // The option is read through a CompressingStore because it is stored compressed.
        byte[] applicationAsByteArray = new CompressingStore(serverOptionsStore).get(OPTION_NAME);
        if (applicationAsByteArray == null) {
            return;
        }

        IStore githubStore = inputStoresByName.get(GITHUB_INSTALLATION_INDEX_NAME);
        // Writes are compressed and use string keys, while the old GitHub store is read directly
        // without decompression.
        ConvenientStore outputStore = new ConvenientStore(
                new CompressingStore(outputStoresByName.get(GITHUB_INSTALLATION_INDEX_NAME)));
        GitHubApplicationDescription description = (GitHubApplicationDescription) StorageUtils
                .deserialize(applicationAsByteArray);
        if (description.appId != null && !StringUtils.isEmpty(description.appId)) {
            // The app id is parsed as a decimal long; a non-numeric id throws
            // NumberFormatException and stops the migration.
            byte[] appId = ByteArrayUtils.longToByteArray(Long.parseLong(description.appId));
            // Each old key becomes the organisation part of the new key, and its value is the raw
            // installation id bytes.
            for (String entry : StorageUtils.listStringKeys(githubStore)) {
                byte[] id = githubStore.get(StringUtils.stringToBytes(entry));
                outputStore.putWithString(GitHubInstallationIndex.createOrganisationKey(description.serverUrl, entry),
                        id);
                // The id bytes are turned back into a long to build the installation key, so each
                // installation points to the app id.
                outputStore.putWithString(GitHubInstallationIndex.createInstallationKey(ByteArrayUtils.byteArrayToLong(id)),
                        appId);
            }
        }
        outputStoresByName.put(GITHUB_INSTALLATION_INDEX_NAME, outputStore);
    }

    @Override
    public EStorageSystemVersion getVersion() {
        return EStorageSystemVersion.STORAGE_SYSTEM_V104;
    }
}
