package com.melnevo.index.dashboard.templates;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Storage for {@link DashboardTemplateDescriptor} instances. The descriptors are
 * serialized to the index.
 */
@Index(name = DashboardTemplateIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class DashboardTemplateIndex extends SerializationBasedValueIndex<DashboardTemplateDescriptor>
		implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "dashboard-templates";

	// Creates the index on the given store; serialization of descriptors, compression and backup
	// come from the superclass and the annotation, so this constructor only passes the store
	// through.
	public DashboardTemplateIndex(IStore store) {
		super(store);
	}

}
