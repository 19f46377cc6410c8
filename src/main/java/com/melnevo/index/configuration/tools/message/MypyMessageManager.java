/*
 * Loads Mypy rules from a line-oriented resource file, keyed by error code, and answers category,
 * group and readable-name queries from that map. Each line carries an error code, a readable name
 * and a default enablement, joined by the separator below. Lines without exactly three fields are
 * skipped. getInstance lazily builds one shared instance under the class lock, though the public
 * constructor still allows separate ones.
 */
package com.melnevo.index.configuration.tools.message;

import com.melnevo.index.configuration.tools.MypyConfiguration;

import eu.cqse.check.framework.core.EFindingEnablement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.resources.Resource;

/**
 * Builds names (finding category and finding group) for Mypy error codes.
 * 
 */
public class MypyMessageManager implements IMessageManager {

	/** Category name for Mypy findings */
	public static final String MYPY_FINDINGS_CATEGORY_NAME = "Mypy";

	/** Analysis group name for Mypy findings */
	public static final String MYPY_ANALYSIS_GROUP_NAME = "Mypy";

	/** File in which the rules are saved. */
	private static final String RULES_FILE = "mypy/rules.txt";

	/**
	 * Passed to String.split as a regex; it has no special regex characters, so it matches
	 * literally. For example, a line "code:#:Name:#:RED" yields three fields.
	 */
	private static final String FIELD_SEPARATOR = ":#:";

	/** Number of fields per line */
	private static final int FIELD_COUNT_PER_LINE = 3;
	private static MypyMessageManager instance;
	private final HashMap<String, MypyRule> mypyRulesByErrorCode = new HashMap<>();

	public MypyMessageManager() {
		List<String> rules = Resource.of(MypyConfiguration.class, RULES_FILE).getLines();
		// If an error code appears on several lines, the later line overwrites the earlier one in
		// the map.
		parseRules(rules).forEach(rule -> mypyRulesByErrorCode.put(rule.errorCode, rule));
	}

	@Override
	public String getFindingCategoryName() {
		return MYPY_FINDINGS_CATEGORY_NAME;
	}

	@Override
	public String getFindingsGroupNameFor(String errorCode) {
		// The group name is the error code itself, but only for known codes; unknown codes give
		// null instead of a group.
		if (hasRule(errorCode)) {
			return errorCode;
		} else {
			return null;
		}
	}

	@Override
	public String getReadableNameFor(String errorCode) {
		if (hasRule(errorCode)) {
			return mypyRulesByErrorCode.get(errorCode).errorName;
		} else {
			return null;
		}
	}

	@Override
	public boolean hasRule(String errorCode) {
		return mypyRulesByErrorCode.containsKey(errorCode);
	}

	/** Returns the rules. */
	public Collection<MypyRule> getMypyRules() {
		return mypyRulesByErrorCode.values();
	}

	/** Parses the line-oriented rule file. */
	private static List<MypyRule> parseRules(List<String> ruleFileLines) {
		List<MypyRule> parsedRules = new ArrayList<>();
		for (String line : ruleFileLines) {
			// split drops trailing empty strings, so a line ending in the separator or a blank
			// line yields fewer than three parts and is skipped.
			String[] parts = line.split(FIELD_SEPARATOR);
			if (parts.length != FIELD_COUNT_PER_LINE) {
				// TODO: too lenient or handle!?
				continue;
			}
			String errorCode = parts[0];
			String errorName = parts[1];
			String enablement = parts[2];
			EFindingEnablement defaultEnablement;
			try {
				// Enum.valueOf is case-sensitive, so a lowercase or unknown value falls back to
				// AUTO instead of failing the whole load.
				defaultEnablement = Enum.valueOf(EFindingEnablement.class, enablement);
			} catch (IllegalArgumentException ex) {
				defaultEnablement = EFindingEnablement.AUTO;
			}
			parsedRules.add(new MypyRule(errorCode, errorName, defaultEnablement));
		}
		return parsedRules;
	}

	/** Returns the instance of the manager. */
	public synchronized static MypyMessageManager getInstance() {
		if (instance == null) {
			instance = new MypyMessageManager();
		}
		return instance;
	}

	/** Wraps a Mypy rule. */
	public static class MypyRule {

		/** Error code. */
		public final String errorCode;

		/** Readable name. */
		public final String errorName;

		/** Default enablement. */
		public final EFindingEnablement defaultEnablement;

		/** Constructor. */
		private MypyRule(String errorCode, String errorName, EFindingEnablement defaultEnablement) {
			CCSMAssert.isNotNull(errorCode);
			CCSMAssert.isNotNull(errorName);
			CCSMAssert.isNotNull(defaultEnablement);
			this.errorCode = errorCode;
			this.errorName = errorName;
			this.defaultEnablement = defaultEnablement;
		}
	}
}
