/*
 * Makes SpecItem fields queryable by key on top of the generic issue describer. The constructor
 * adds a "type" value with a null-tolerant comparator and registers the code and test reference
 * counts as unmanaged NUMBER keys. Link role names are not known up front. They are added as
 * STRING_LIST keys whenever getKeys sees them, or when addLinkRolesMapping is called directly.
 * Value lookup and sorting fall back from ordinary fields to the linked spec items under the key's
 * role.
 */
package com.melnevo.index.requirements_tracing.index;

import com.melnevo.index.requirements_tracing.model.SpecItem;
import com.melnevo.index.requirements_tracing.model.MelnevoIssueTypeInfo;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.index.issue.IssueDescriber;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectDescriberBase;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * An {@link IKeyedObjectDescriber} implementation to support querying against {@link SpecItem} fields.
 */
public class SpecItemDescriber extends IssueDescriber<SpecItem> {

	/**
	 * Both keys are marked unmanaged and typed as NUMBER in the constructor.
	 */
	public static final String CODE_REFERENCES_KEY = "codeReferences";
	public static final String TEST_REFERENCES_KEY = "testReferences";

	public SpecItemDescriber() {
		// Returns null when the item has no type info. The comparator puts items without type info
		// first, then a null type, then types in natural order.
		defaultValueDescriber.put("type", new KeyedObjectDescriberBase.ValueDescriber<>(this, (specItem) -> {
			if (specItem.getTypeInfo() != null) {
				return specItem.getTypeInfo().getType();
			}
			return null;
		}, Comparator.comparing(SpecItem::getTypeInfo,
				Comparator.nullsFirst(Comparator.comparing(MelnevoIssueTypeInfo::getType,
						Comparator.nullsFirst(Comparator.naturalOrder()))))));

		unmanagedKeys.add(CODE_REFERENCES_KEY);
		unmanagedKeys.add(TEST_REFERENCES_KEY);

		Map<String, EKeyedObjectType> mapping = new TreeMap<>();
		mapping.put(CODE_REFERENCES_KEY, EKeyedObjectType.NUMBER);
		mapping.put(TEST_REFERENCES_KEY, EKeyedObjectType.NUMBER);
		addFieldTypeMappings(mapping);
	}

	/**
	 * Each call adds the item's link roles to the base keys and also registers them as STRING_LIST
	 * fields, so any role seen here becomes typed.
	 */
	@Override
	public List<String> getKeys(SpecItem issue) {
		List<String> result = super.getKeys(issue);

		Collection<String> linkRoleNames = issue.getLinkRoles();
		result.addAll(linkRoleNames);

		addLinkRolesMapping(issue.getLinkRoles());

		return result;
	}

	/**
	 * Maps every given role to STRING_LIST; an empty collection adds no mappings.
	 */
	public void addLinkRolesMapping(Collection<String> linkRoles) {
		Map<String, EKeyedObjectType> mapping = new TreeMap<>();

		for (String linkRole : linkRoles) {
			mapping.put(linkRole, EKeyedObjectType.STRING_LIST);
		}

		addFieldTypeMappings(mapping);
	}

	@Override
	public Function<SpecItem, String> getValueAccessor(String key) {
		return issue -> getValue(issue, key);
	}

	/**
	 * Get the value for the given issue for the given key. Depending on the key either returns the field value or, for
	 * link roles, the IDs of the linked issues.
	 */
	private String getValue(SpecItem issue, String key) {
		// A field value from the base accessor takes precedence, so a link role with the same name
		// as a field is never reached.
		String value = super.getValueAccessor(key).apply(issue);
		if (value != null) {
			return value;
		}

		// The linked items' external IDs are joined with ", ", e.g. two links give "A-1, A-2"; no
		// links give null.
		List<MelnevoIssue.MelnevoIssueId> linkedSpecItems = issue.getLinkedSpecItems(key);
		if (linkedSpecItems.isEmpty()) {
			return null;
		}

		return linkedSpecItems.stream().map(MelnevoIssue.MelnevoIssueId::getExternalId)
				.collect(Collectors.joining(", "));
	}

	/**
	 * Ties left by the base comparator are broken by comparing the lists of linked items, element
	 * by element with IssueIdComparator.
	 */
	@Override
	public Comparator<SpecItem> getValueComparator(String key) {
		return super.getValueComparator(key)
				.thenComparing((specItem) -> specItem.getLinkedSpecItems(key), CollectionUtils
						.getListComparator(IssueIdComparator.INSTANCE));
	}
}
