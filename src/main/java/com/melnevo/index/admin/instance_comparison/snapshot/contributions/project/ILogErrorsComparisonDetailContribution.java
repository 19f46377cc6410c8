/*
 * Groups the log error detail contributions so that Jackson can write the subtype name into
 * "contributionName" and read it back, choosing between the parse-log and worker-log
 * implementations.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.IDetailedInstanceComparisonContribution;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "contributionName")
@JsonSubTypes({
		// The names come from each subtype's @JsonTypeName, such as "parse".
		@JsonSubTypes.Type(ParseLogErrorsComparisonDetailContribution.class),
		@JsonSubTypes.Type(WorkerLogErrorsComparisonDetailContribution.class)
})
interface ILogErrorsComparisonDetailContribution extends IDetailedInstanceComparisonContribution {
}
