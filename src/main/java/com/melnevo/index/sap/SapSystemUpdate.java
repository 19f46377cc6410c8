package com.melnevo.index.sap;

import java.io.Serializable;
import java.time.Instant;

import org.checkerframework.checker.nullness.qual.Nullable;

/** The state of an update of a SAP system, as kept by the {@link SapSystemUpdateIndex}. */
public class SapSystemUpdate implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The states of an update. */
	public enum State {

		/** The update was registered but has not started indexing yet. */
		INITIATED,

		/** The update is being indexed. */
		UPDATING,

		/** The update was indexed. */
		DONE,

		/** The update was canceled. */
		CANCELED
	}

	/** The state of the update. */
	private final State state;

	/** When the commit before this update was last updated, if known. */
	private final @Nullable Instant prevCommitLastUpdated;

	/**
	 * Private, so instances come only from the create methods, each of which fixes the state.
	 */
	private SapSystemUpdate(State state, @Nullable Instant prevCommitLastUpdated) {
		this.state = state;
		this.prevCommitLastUpdated = prevCommitLastUpdated;
	}

	/** Creates an update in state {@link State#INITIATED}. */
	public static SapSystemUpdate createInitited() {
		return new SapSystemUpdate(State.INITIATED, null);
	}

	/** Creates an update in state {@link State#UPDATING}. */
	public static SapSystemUpdate createUpdating(@Nullable Instant prevCommitLastUpdated) {
		return new SapSystemUpdate(State.UPDATING, prevCommitLastUpdated);
	}

	/** Creates an update in state {@link State#DONE} from the update before (which may be {@code null}). */
	public static SapSystemUpdate createDone(@Nullable SapSystemUpdate previous) {
		Instant prevCommitLastUpdated = null;
		if (previous != null) {
			// Only the previous update's instant is carried over, not its state. A DONE built from
			// an INITIATED or CANCELED update, or from null, therefore has no instant.
			prevCommitLastUpdated = previous.prevCommitLastUpdated;
		}
		return new SapSystemUpdate(State.DONE, prevCommitLastUpdated);
	}

	/** Creates an update in state {@link State#CANCELED}. */
	public static SapSystemUpdate createCanceled() {
		// Like INITIATED, a canceled update carries no instant.
		return new SapSystemUpdate(State.CANCELED, null);
	}

	/** Returns the state of the update. */
	public State getState() {
		return state;
	}

	/** Returns when the commit before this update was last updated, if known. */
	public @Nullable Instant getPrevCommitLastUpdated() {
		return prevCommitLastUpdated;
	}
}
