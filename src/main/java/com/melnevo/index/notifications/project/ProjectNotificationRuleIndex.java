/*
 * Holds the current project notification rules as a single serialized value in a global index that
 * is stored compressed and included in backups.
 */
package com.melnevo.index.notifications.project;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * An index that stores the current {@link ProjectNotificationRules}.
 */
@Index(name = ProjectNotificationRuleIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BACKUP})
public class ProjectNotificationRuleIndex extends SerializationBasedValueIndex<ProjectNotificationRules>
        implements IGlobalIndex {

    /** Index name. */
    public static final String INDEX_NAME = "project-notification-rules";

    /**
     * Creates a new index
     */
    public ProjectNotificationRuleIndex(IStore store) {
        // The base class stores the rules in this store and reads them back from it.
        super(store);
    }

}
