package com.melnevo.index.commit_alert;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;

/** The {@link CommitAlert}s of one commit, and the names of the checks that were already executed for it. */
public class CommitAlerts extends CommitAssociatedObjectBase {

	private static final long serialVersionUID = 1L;

	/** The alerts found for the commit. */
	@JsonProperty("alerts")
	private final List<CommitAlert> alerts = new ArrayList<>();

	/** The names of the checks that were executed for the commit. */
	@JsonProperty("executedChecks")
	private final Set<String> executedChecks = new HashSet<>();

	/** Constructor. */
	public CommitAlerts(CommitDescriptor commit) {
		super(commit);
	}

	/** Returns whether the check with the given name was already executed for the commit. */
	public boolean hasBeenExecuted(String checkName) {
		// Check names are compared as exact strings, so renaming a check makes it run again on
		// commits it already handled.
		return executedChecks.contains(checkName);
	}

	/** Marks the check with the given name as executed for the commit. */
	public void setExecuted(String checkName) {
		// Backed by a set, so marking the same check twice has no further effect.
		executedChecks.add(checkName);
	}

	/** Adds an alert. */
	public void addAlert(CommitAlert alert) {
		// Duplicates are not filtered. The executed mark of each check is what keeps alerts from
		// being added twice.
		alerts.add(alert);
	}

	/** Returns the alerts of the commit. */
	public List<CommitAlert> getCommitAlerts() {
		// Returns the internal list itself, so changes made by callers alter this entry.
		return alerts;
	}
}
