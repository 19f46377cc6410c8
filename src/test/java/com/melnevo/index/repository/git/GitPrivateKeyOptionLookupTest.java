package com.melnevo.index.repository.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/** Looks up the SSH key a Git connector names among the stored keys. */
class GitPrivateKeyOptionLookupTest {

	/** A stored key is found by its id; an unknown id ends in the connector's message. */
	@Test
	void unknownKeyId() throws Exception {
		ServerOptionIndex index = new ServerOptionIndex(new InMemoryStore());
		GitPrivateKeyOption key = new GitPrivateKeyOption();
		key.privateKey = "-----BEGIN OPENSSH PRIVATE KEY-----";
		ServerOptionRegistry.getInstance().putOption("server", GitPrivateKeyOption.OPTION_NAME, "deploy", key, index);

		assertEquals(key.privateKey,
				GitRepositoryConnector.getPrivateKeyOption(index, "deploy", "ci-account").get().privateKey);
		RepositoryException exception = assertThrows(RepositoryException.class,
				() -> GitRepositoryConnector.getPrivateKeyOption(index, "gone", "ci-account"));
		assertEquals("No SSH Key setting found with the id 'ci-account'. Were they deleted?", exception.getMessage());
	}
}
