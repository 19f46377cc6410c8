// Stand-in for the host engine's org.solmerio.engine.service.user.UserIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.service.user;

import java.util.List;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.PairList;

/** Keeps the users of the server, by user name. */
@Index(name = "users")
public class UserIndex extends SerializationBasedValueIndex<User> implements IGlobalIndex {

	/** The topic on which changed users are published (the list of their user names). */
	public static final String USERS_CHANGED_TOPIC = "users.changed";

	/** Creates the index on the given store. */
	public UserIndex(IStore store) {
		super(store);
	}

	/** Stores the users (without checking the licensed number of users) and publishes their names as changed. */
	public void setUsersWithoutUserLimitCheck(List<User> users, IMessageBroker messageBroker) throws StorageException {
		PairList<String, User> keysValues = new PairList<>(users.size());
		for (User user : users) {
			keysValues.add(user.getUsername(), user);
		}
		setValues(keysValues);
		messageBroker.publish(USERS_CHANGED_TOPIC, keysValues.extractFirstList());
	}
}
