package com.melnevo.index.requirements_tracing.triggers.azure_devops;

import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.tfs.TfsWorkItemSynchronizerBase;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.requirements_tracing.model.SpecItem;
import com.melnevo.index.requirements_tracing.model.MelnevoIssueTypeInfo;
import com.melnevo.index.requirements_tracing.tools.util.WorkItemUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Azure DevOps synchronizer for spec items.
 */
public class AzureDevOpsSpecItemSynchronizer extends TfsWorkItemSynchronizerBase<SpecItem> {

    /** Index with all latest versions of spec items. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SpecItemIndex specItemIndex;

    /** Index storing the change histories of all spec items. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SpecItemHistoryIndex specItemHistoryIndex;

    /**
     * Stores which work item types should be considered for scan.
     */
	@StepParameter(value = "item-type", optional = true)
	private final PairList<String, String> itemTypes = new PairList<>();

    /**
     * Maps the item type to the abbreviation.
     */
    private final Map<String, String> itemTypeToTypeAbbreviation = new HashMap<>();

	@Override
	protected void init() throws BugTrackerException {
		// The abbreviation map is filled only after the base class has initialized, and before any
		// issue is created.
		super.init();
		buildWorkItemTypeToAbbreviationMap();
	}

	@Override
	public SpecItemIndex getIssueIndex() {
		return specItemIndex;
	}

	@Override
	public SpecItemHistoryIndex getIssueHistoryIndex() {
		return specItemHistoryIndex;
	}

	@Override
	protected SpecItem createIssue(MelnevoIssue issue, String type) {
        // Items without a type get a type info with null type and null abbreviation.
        if(type == null){
            return new SpecItem(issue, new MelnevoIssueTypeInfo(null, null));
        }
        String typeAbbreviation = itemTypeToTypeAbbreviation.get(type);
        // Types that are not configured, or that were configured without an abbreviation, fall
        // back to the initials of the type name.
        if(typeAbbreviation == null){
            typeAbbreviation = WorkItemUtils.generateWorkItemNameAbbreviation(type);
        }
		return new SpecItem(issue, new MelnevoIssueTypeInfo(type, typeAbbreviation));
	}

	@Override
	protected Set<String> getItemTypes() {
		// since all work item types must be represented by a string
		// that can be used when querying them from Azure DevOps,
		// the included work item types are represented by the
		// first entries of each pair
		return new HashSet<>(itemTypes.getFirstList());
	}

    /**
     * Build a map for faster lookup of type abbreviations.
     */
    private void buildWorkItemTypeToAbbreviationMap() {
        // If a type is listed twice, the later pair's abbreviation wins.
        for (Pair<String, String> workItem: itemTypes) {
            itemTypeToTypeAbbreviation.put(workItem.getFirst(), workItem.getSecond());
        }
    }
}
