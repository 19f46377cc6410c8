package com.melnevo.index.migration.blacklist_v42_clone;

import java.io.Serializable;

/**
 * A base class for objects associated with a commit. Distinguishes objects by
 * their commit.
 * Clone class for migration.
 */
public abstract class MigrateV42CommitAssociatedObjectBase implements Serializable {

    /**
     * ID for serialization.
     */
    private static final long serialVersionUID = 1;

    /**
     * The commit.
     */
    public MigrateV42CommitDescriptor commit;

    /**
     * Create object for descriptor.
     */
    protected MigrateV42CommitAssociatedObjectBase(MigrateV42CommitDescriptor commit) {
        // Equality and hash code depend only on this commit, so subclasses with the same commit
        // are equal.
        this.commit = commit;
    }

    /**
     * Returns the commit.
     */
    public MigrateV42CommitDescriptor getCommit() {
        return commit;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return commit.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj instanceof MigrateV42CommitAssociatedObjectBase) {
            MigrateV42CommitAssociatedObjectBase other = (MigrateV42CommitAssociatedObjectBase) obj;
            // Objects whose commit is null are never equal to anything, even to themselves.
            return other.commit != null && other.commit.equals(commit);
        }

        return false;
    }

}
