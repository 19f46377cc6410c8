/*
 * Assembles the false-positive filters for one data flow analysis type and language. createFilters
 * dispatches on the analysis type. The dead store and null pointer paths each add
 * language-specific filters first, then filters shared by several languages, then filters added
 * for every language, with some additions gated by configuration flags. The taint graph generator
 * gets an empty list, and any other analysis type fails an assertion. Each call returns a newly
 * built list.
 */
package com.melnevo.index.dataflow.filters;

import com.melnevo.index.dataflow.DataflowConfigurationParameters;
import com.melnevo.index.dataflow.EDataflowAnalysis;
import com.melnevo.index.dataflow.filters.abap.ReportWithFormsDeadStoreFilter;
import com.melnevo.index.dataflow.filters.c.DeadStoreOnByAddressWriteWithoutOtherWriteFilter;
import com.melnevo.index.dataflow.filters.c.DeadStoreOnOutputParameterFilter;
import com.melnevo.index.dataflow.filters.c.DeadStoreOnPointerOrReferenceFilter;
import com.melnevo.index.dataflow.filters.c.NullPointerFindingOnStatementWithLambda;
import com.melnevo.index.dataflow.filters.c.NullUseInSizeofFilter;
import com.melnevo.index.dataflow.filters.c.ParameterAnnotatedAsUnusedFilter;
import com.melnevo.index.dataflow.filters.cpp.LockGuardUnusedVariableFilter;
import com.melnevo.index.dataflow.filters.cpp.ParameterAnnotatedAsMaybeUnusedFilter;
import com.melnevo.index.dataflow.filters.cpp.ParameterUsedInDisabledPreprocessorAlternativeFilter;
import com.melnevo.index.dataflow.filters.cs.CsCallbackParameterFilter;
import com.melnevo.index.dataflow.filters.cs.CsDelegateParameterFilter;
import com.melnevo.index.dataflow.filters.cs.CsDiscardVariableDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.CsEventHandlerDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.CsMainMethodDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.CsOverwrittenMethodDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.CsTemplateMethodDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.CsValueAssignedToVariableDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.CsValueAssignedToVariableWithOutParameterDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.IsCastCheckDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.IsCheckNullPointerFilter;
import com.melnevo.index.dataflow.filters.cs.MethodReturnTupleDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.OutParameterInConditionFalsePositiveFilter;
import com.melnevo.index.dataflow.filters.cs.OutRefParameterDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.StringConcatenationWithNullValue;
import com.melnevo.index.dataflow.filters.java.InstanceofNullPointerFilter;
import com.melnevo.index.dataflow.filters.java.JavaDefaultMethodUnusedParameterFilter;
import com.melnevo.index.dataflow.filters.java.JavaMainMethodDeadStoreFilter;
import com.melnevo.index.dataflow.filters.java.JavaOverwrittenMethodDeadStoreFilter;
import com.melnevo.index.dataflow.filters.java.JavaSuppressWarningsUnusedFilter;
import com.melnevo.index.dataflow.filters.java.JavaTemplateMethodDeadStoreFilter;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Factory class to create the set of {@link IFalsePositiveFilter}s for a specific data flow finding type according to a
 * set of parameters from the configuration and the distributed configuration
 */
public class DataflowFalsePositiveFilterFactory {

	/**
	 * Creates a list of {@link IFalsePositiveFilter}s for a specific data flow finding type
	 *
	 * @param analysisType  Type of the data flow analysis (e.g. dead store, null pointer)
	 * @param language      The programming language of the current analysis
	 * @param configuration Configuration parameters distributed by Melnevo
	 */
	public static List<IFalsePositiveFilter> createFilters(EDataflowAnalysis analysisType, ELanguage language,
			DataflowConfigurationParameters configuration) {
		// A fresh mutable list that the helper methods append to in place, so the returned order
		// is the order in which the filters are added.
		List<IFalsePositiveFilter> filters = new ArrayList<>();
		switch (analysisType) {
		case DEAD_STORE:
			addDeadStoreFilters(language, configuration, filters);
			break;
		case NULL_POINTER:
			addNullPointerFilters(language, configuration, filters);
			break;
		case TAINT_GRAPH_GENERATOR:
			// No false positive filters for the taint graph generator
			break;
		default:
			// Any analysis type other than the three handled above reaches this assertion.
			CCSMAssert.fail("No filters configured for analysis " + analysisType);
			break;
		}
		return filters;
	}

	private static void addNullPointerFilters(ELanguage language, DataflowConfigurationParameters configuration,
			List<IFalsePositiveFilter> filters) {
		// Languages other than C#, Java and C++ get no language-specific null pointer filters,
		// only the shared ones added below.
		switch (language) {
		case CS:
			filters.add(new IsCheckNullPointerFilter());
			filters.add(new OutParameterInConditionFalsePositiveFilter());
			filters.add(new StringConcatenationWithNullValue());
			break;
		case JAVA:
			filters.add(new InstanceofNullPointerFilter());
			break;
		case CPP:
			filters.add(new NullUseInSizeofFilter());
			filters.add(new NullPointerFindingOnStatementWithLambda());
			break;
		default:
			break;
		}

		// The identifier-based filter is added only when the configuration lists identifier
		// filters; an empty list adds nothing.
		if (!configuration.getIdentifierBasedFilters().isEmpty()) {
			filters.add(new IdentifierBasedFalsePositiveFilter(configuration.getIdentifierBasedFilters()));
		}

		// These two filters are added for every language; for Java without identifier filters the
		// list ends with three entries, the instanceof filter and these two.
		filters.add(new NullCheckBeforeDereferenceFilter());
		filters.add(new AssignmentInConditionFalsePositiveFilter());
	}

	private static void addDeadStoreFilters(ELanguage language, DataflowConfigurationParameters configuration,
			List<IFalsePositiveFilter> filters) {
		// C# and Java go through helper methods because their lists depend on configuration; the
		// C++ and ABAP filters are fixed.
		switch (language) {
		case CS:
			filters.addAll(createCsFilters(configuration));
			break;
		case JAVA:
			filters.addAll(createJavaFilters(configuration));
			break;
		case CPP:
			filters.add(new DeadStoreOnPointerOrReferenceFilter());
			filters.add(new DeadStoreOnOutputParameterFilter());
			filters.add(new DeadStoreOnByAddressWriteWithoutOtherWriteFilter());
			filters.add(new ParameterUsedInDisabledPreprocessorAlternativeFilter());
			filters.add(new ParameterAnnotatedAsUnusedFilter());
			filters.add(new ParameterAnnotatedAsMaybeUnusedFilter());
			filters.add(new LockGuardUnusedVariableFilter());
			break;
		case ABAP:
			filters.add(new ReportWithFormsDeadStoreFilter());
			break;
		// Other languages get no language-specific dead store filters.
		default:
			break;
		}

		// C++, Java and C# also share the C-like filters, appended after their own; ABAP is not in
		// this set.
		if (EnumSet.of(ELanguage.CPP, ELanguage.JAVA, ELanguage.CS).contains(language)) {
			filters.addAll(createClikeFilters());
		}

		// These three general filters are added for every language, with the trivial-value filter
		// taking the configured trivial values.
		filters.add(new TrivialValueDeadStoreFilter(configuration.getTrivialValues()));
		filters.add(new OverwrittenDefaultInitializationDeadStoreFilter());
		filters.add(new TrivialVariableDefinitionDeadStoreFilter());

		// Worked count: Java dead store with both configuration flags set gives 5 Java, 4 C-like,
		// 3 general and 1 protected-method filter, 13 in total. A language outside the switch gets
		// only the 3 general filters plus this optional one.
		if (configuration.isIgnoreProtectedMethods()) {
			filters.add(new ProtectedMethodDeadStoreFilter());
		}
	}

	/**
	 * The four C-like dead store filters are built anew on each call, so no filter instance is
	 * shared between returned lists.
	 */
	private static Collection<IFalsePositiveFilter> createClikeFilters() {
		List<IFalsePositiveFilter> filters = new ArrayList<>();

		filters.add(new PrefixSelfModificationDeadStoreFilter());
		filters.add(new MultipleSelfModificationDeadStoreFilter());
		filters.add(new ReadAfterAssignmentDeadStoreFilter());
		filters.add(new AssignmentInLambdaDeadStoreFilter());

		return filters;
	}

	private static Collection<IFalsePositiveFilter> createJavaFilters(
			DataflowConfigurationParameters configuration) {
		List<IFalsePositiveFilter> filters = new ArrayList<>();

		filters.add(new JavaMainMethodDeadStoreFilter());
		filters.add(new JavaOverwrittenMethodDeadStoreFilter());
		filters.add(new JavaSuppressWarningsUnusedFilter());
		filters.add(new JavaDefaultMethodUnusedParameterFilter());

		// The same flag gates the C# template method filter in createCsFilters; with the flag off,
		// Java gets four filters here.
		if (configuration.shouldReportUnusedStaticAndPrivateMethodParameters()) {
			filters.add(new JavaTemplateMethodDeadStoreFilter());
		}

		return filters;
	}

	private static Collection<IFalsePositiveFilter> createCsFilters(
			DataflowConfigurationParameters configuration) {
		// Eleven fixed C# filters, plus the template method filter when the reporting flag is set,
		// for at most twelve.
		List<IFalsePositiveFilter> filters = new ArrayList<>();

		filters.add(new OutRefParameterDeadStoreFilter());
		filters.add(new IsCastCheckDeadStoreFilter());
		filters.add(new MethodReturnTupleDeadStoreFilter());
		filters.add(new CsMainMethodDeadStoreFilter());
		filters.add(new CsOverwrittenMethodDeadStoreFilter());
		filters.add(new CsEventHandlerDeadStoreFilter());
		filters.add(new CsCallbackParameterFilter());
		filters.add(new CsDelegateParameterFilter());
		filters.add(new CsValueAssignedToVariableDeadStoreFilter());
		filters.add(new CsValueAssignedToVariableWithOutParameterDeadStoreFilter());
		filters.add(new CsDiscardVariableDeadStoreFilter());

		if (configuration.shouldReportUnusedStaticAndPrivateMethodParameters()) {
			filters.add(new CsTemplateMethodDeadStoreFilter());
		}

		return filters;
	}
}
