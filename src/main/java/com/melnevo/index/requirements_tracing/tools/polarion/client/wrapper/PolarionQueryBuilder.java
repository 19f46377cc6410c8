package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper;

import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.date.DateUtils;

/** Transforms parameters into a query to query work items from Polarion. */
public class PolarionQueryBuilder {

    private final StringBuilder query;

    /** Constructor. */
    public PolarionQueryBuilder() {
        query = new StringBuilder();
    }

    /** Only queries work items, whose last update date is after the given timestamp and before today. */
    public PolarionQueryBuilder updatedAfter(long baselineTimestamp) {
        // Only the day is kept, and it is formatted in the westernmost offset, UTC-18. The printed
        // date is therefore never later than the baseline's date in any real zone, which can widen
        // the range by a day but never narrow it.
        String baselineDate = DateUtils.formatDateInTimezone(baselineTimestamp, "yyyyMMdd", ZoneOffset.MIN);
        query.append("updated:[").append(baselineDate).append(" TO $today$]");
        return this;
    }

    /** Adds a boolean AND operator. */
    public PolarionQueryBuilder and() {
        query.append(" AND ");
        return this;
    }

    /** Adds work item IDs constraint. */
    public PolarionQueryBuilder withWorkItemIds(Set<String> workItemIds) {
        // Each id is quoted and followed by a space, for example id: ("A-1" "A-2" ). An empty set
        // yields id: ( ).
        query.append("id: (");
        for (String workItemId : workItemIds) {
            query.append("\"").append(workItemId).append("\" ");
        }
        query.append(")");
        return this;
    }

    /** Adds module ids constraint. */
    public PolarionQueryBuilder withModuleId(String location, List<String> moduleNames) {
        return withModuleIds(Map.of(location, moduleNames));
    }

    /** Adds module ids constraint. */
    public PolarionQueryBuilder withModuleIds(Map<String, ? extends Iterable<String>> moduleNamesForLocation) {
        // Each document is written as "location/name", for example "Specs/Req" for location Specs
        // and module Req.
        query.append("document.id: (");
        for (Map.Entry<String, ? extends Iterable<String>> entry : moduleNamesForLocation.entrySet()) {
            String location = entry.getKey();
            Iterable<String> moduleNames = entry.getValue();
            for (String moduleName : moduleNames) {
                query.append("\"").append(location).append("/").append(moduleName).append("\" ");
            }
        }
        query.append(")");
        return this;
    }


    /**
     * Builds the query.
     */
    public String build() {
        return query.toString();
    }

}
