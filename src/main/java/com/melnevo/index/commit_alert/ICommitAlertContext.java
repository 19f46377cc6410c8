package com.melnevo.index.commit_alert;

import java.io.Serializable;

/** Information about the context for which a {@link CommitAlert} was created. */
public interface ICommitAlertContext extends Serializable {
	// marker interface: each kind of alert has its own context
}
