/*
 * Immutable record of why a finding was blacklisted, used by migration to fill in a missing
 * blacklist type. The fields never change. cloneWithNewType and ensureBlacklistTypeSet return new
 * objects with the other four fields copied.
 */
package com.melnevo.index.migration.blacklisttype;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.string.StringUtils;

public class V51FindingBlacklistInfo implements Serializable {

    /**
     * UID for serialization.
     */
    private static final long serialVersionUID = 1;

    private final String findingId;

    private final long timestamp;

    private final String user;

    private final String rationale;

    private final V51EFindingBlacklistType type;

    /** Constructs instance. */
    public V51FindingBlacklistInfo(String findingId, long timestamp, String user, String rationale, V51EFindingBlacklistType type) {
        this.findingId = findingId;
        this.timestamp = timestamp;
        this.user = user;
        this.rationale = rationale;
        this.type = type;
    }

    public V51FindingBlacklistInfo cloneWithNewType(V51EFindingBlacklistType newType) {
        return new V51FindingBlacklistInfo(
                this.findingId,
                this.timestamp,
                this.user,
                this.rationale,
                newType
        );
    }

    /**
     * An entry that already has a type is returned as the same instance. Otherwise the lower-cased
     * rationale is checked for both "false" and "positive". Example: "A False Positive" gives
     * FALSE_POSITIVE, while "false alarm" or an empty rationale gives TOLERATION.
     */
    public static V51FindingBlacklistInfo ensureBlacklistTypeSet(V51FindingBlacklistInfo blacklistInfo) {
        if (blacklistInfo.getType() == null) {
            String rationale = blacklistInfo.getRationale();

            if (!StringUtils.isEmpty(rationale) && StringUtils.containsAll(rationale.toLowerCase(), "false", "positive")) {
                return blacklistInfo.cloneWithNewType(V51EFindingBlacklistType.FALSE_POSITIVE);
            } else {
                return blacklistInfo.cloneWithNewType(V51EFindingBlacklistType.TOLERATION);
            }
        } else {
            return blacklistInfo;
        }
    }

    /** Returns the rationale for this {@link V51FindingBlacklistInfo}. */
    public String getRationale() {
        return rationale;
    }

    public V51EFindingBlacklistType getType() {
        return type;
    }

    /** {@inheritDoc} */
    @Override
    public final boolean equals(Object obj) {
        // Equality covers all five fields including type, so an entry is unequal to the copy
        // ensureBlacklistTypeSet makes when filling a null type; final keeps subclasses from
        // changing this.
        if (obj instanceof V51FindingBlacklistInfo) {
            V51FindingBlacklistInfo other = (V51FindingBlacklistInfo) obj;
            return Objects.equals(findingId, other.findingId)
                    && Objects.equals(rationale, other.rationale)
                    && timestamp == other.timestamp
                    && Objects.equals(user, other.user)
                    && Objects.equals(type, other.type);
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public final int hashCode() {
        // Hashes the same fields that equals compares, so equal entries hash alike.
        return Objects.hash(findingId, rationale, timestamp, user, type);
    }
}
