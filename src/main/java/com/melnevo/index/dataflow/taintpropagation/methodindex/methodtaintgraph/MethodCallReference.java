package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A reference to a {@link MethodTaintGraph} called from another method. This collects information about the identity
 * of the target and the parameter mapping.
 */
public class MethodCallReference implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the called method */
	private String methodName;

	/**
	 * The class/object the called method belongs to. {@code null} if it is a global function call.
	 */
	private String methodContainerName;

	/**
	 * For calls of the form {@code a.b()}, this is used to denote that {@code a} is actually a class. This is done
	 * by setting the method class name <em>and</em> setting this flag. This allows disambiguating calls to static
	 * methods with calls to a variable/field with a method in the same name.
	 */
	private boolean isStaticCall;

	/** The name of the calling method */
	private String callsiteMethodName;

	/** The unnamed parameters for the call, as pairs of input value reference and return value reference */
	private final PairList<MethodCallInputValueReference, MethodCallReturnValueReference> unnamedParameters = new PairList<>();

	/** The maps that contain a name-to-parameter mapping for the called method's parameters/fields  */
	private final Map<String, Pair<MethodCallInputValueReference, MethodCallReturnValueReference>> namedParameters = new HashMap<>();

	/** The reference for the return value of the called method that has no name, since it is on the right side of an assignment or condition */
	private TaintGraphReferenceBase unnamedAssignee;

	/**
	 * The name of the return parameter in the case of a direct assignment to a named variable, and the respective reference.
	 */
	private Pair<String, TaintGraphReferenceBase> namedReturnParameter;

	/** The name of the accessed field and the parameter reference that it is mapped to */
	private final Map<String, Pair<MethodCallInputValueReference, MethodCallReturnValueReference>> fieldReferences = new HashMap<>();

	/** The Id of the CFG node containing the call */
	private int cfgNodeId;

	/**
	 * The parent object reference of call, if it is a call of style {@code a.f()}
	 */
	private TaintGraphReferenceBase methodContainerObjectReference;

	/**
	 * @return a {@link TreeSet} of the references(!) of all influencing parameters,
	 * this does not return the actual input parameters, but their reference objects, including
	 * names, etc.
	 */
	public TreeSet<TaintGraphReferenceBase> getAllInfluencingParameters() {
		// A TreeSet orders by the references' natural ordering, so two references that compare
		// equal collapse into one entry even if they are distinct objects.
		TreeSet<TaintGraphReferenceBase> influences = new TreeSet<>();
		// Only the input side of each unnamed parameter pair is collected; the return value
		// references are not influences.
		influences.addAll(getUnnamedParameters().extractFirstList());
		influences.addAll(getNamedParameters().values().stream().map(ImmutablePair::getFirst).collect(Collectors.toList()));
		// The receiver object of a call like a.f() counts as an influence, since the callee may
		// read state from it.
		if(getMethodContainerObjectReference() != null) {
			influences.add(getMethodContainerObjectReference());
		}
		return influences;
	}

	/**
	 * Translate a queried list of target variables to the influencing source variables of the caller.
	 * The list may consist of different types, and the query could have included unknown parameters and
	 * field accesses, with the latter being handled separately. Sources and inputs without a matching
	 * caller reference are left out.
	 *
	 * @param calleeInputs A list of {@link TaintGraphReferenceBase} to be translated
	 * @return A {@link List} of the corresponding {@link TaintGraphReferenceBase} of the caller
	 */
	public List<TaintGraphReferenceBase> getCallerInputParametersFor(List<TaintGraphReferenceBase> calleeInputs) {
		List<TaintGraphReferenceBase> callerInputs = new ArrayList<>(calleeInputs.size());
		for (TaintGraphReferenceBase calleeInput : calleeInputs) {
			switch (calleeInput.getType()) {
				// Sources terminate the backwards query, so they contribute nothing to the
				// caller's inputs.
				case SOURCE, RFC_SOURCE:
					// these are terminating sources without a caller input, so they are skipped
					break;
				case PARAMETER:
					String calleeInputName = calleeInput.getReferenceName();
					int calleeInputIndex = ((TaintGraphParameter) calleeInput).getParameterIndex();
					// A name match takes precedence over the positional index, so a named argument
					// wins even when an unnamed one exists at the same index.
					Pair<MethodCallInputValueReference, MethodCallReturnValueReference> callerInputRef = getNamedParameters().get(calleeInputName);
					if (callerInputRef != null) {
						callerInputs.add(callerInputRef.getFirst());
					} else {
						// An index beyond the unnamed arguments (for example index 3 with only 2
						// arguments) is dropped silently rather than failing.
						if (getUnnamedParameters().size() > calleeInputIndex) {
							callerInputs.add(getUnnamedParameters().getFirst(calleeInputIndex));
						}
					}
					break;
				case FIELD:
					// Fields without a recorded mapping at this call site are left out, matching
					// the contract that unmatched inputs are skipped.
					if (getFieldReferences().get(calleeInput.getReferenceName()) != null) {
						callerInputs.add(getFieldReferences().get(calleeInput.getReferenceName()).getFirst());
					}
					break;
				// Any new reference type must get its own case here, otherwise queries hit this
				// assertion.
				default:
					CCSMAssert.fail("unhandled parameter type in MethodCallReference getCallerInputs: " + calleeInput.getClass().getSimpleName());
			}
		}
		return callerInputs;
	}

	/**
	 * The identifier of the called method, qualified with the container name if one is known.
	 */
	public String getCalledMethodIdentifier() {
		if(getMethodContainerName() != null) {
			return getMethodContainerName() + "." + getMethodName();
		} else {
			// Global calls still get a leading dot, for example ".foo", so the identifier format
			// stays uniform with "Container.foo".
			return "." + getMethodName();
		}
	}

	@Override
	public boolean equals(Object obj) {
		// The instanceof check already rejects null.
		if(obj == null || !(obj instanceof MethodCallReference)) {
			return false;
		}
		if(this == obj) {
			return true;
		}

		MethodCallReference otherCall = (MethodCallReference) obj;
		// The method name and callsite name are dereferenced directly and must be non-null; the
		// other fields may be null. The static flag and the CFG node id are not compared.
		return getMethodName().equals(otherCall.getMethodName()) &&
				getCallsiteMethodName().equals(otherCall.getCallsiteMethodName()) &&
				Objects.equals(getMethodContainerName(), otherCall.getMethodContainerName()) &&
				Objects.equals(getMethodContainerObjectReference(), otherCall.getMethodContainerObjectReference()) &&
				getFieldReferences().equals(otherCall.getFieldReferences()) &&
				getNamedParameters().equals(otherCall.getNamedParameters()) &&
				getUnnamedParameters().equals(otherCall.getUnnamedParameters()) &&
				Objects.equals(getNamedReturnParameter(), otherCall.getNamedReturnParameter()) &&
				Objects.equals(getUnnamedAssignee(), otherCall.getUnnamedAssignee());
	}

	@Override
	public int hashCode() {
		// The hash leaves out the CFG node id, which equals ignores as well. Two calls that are
		// equal but sit on different nodes therefore hash the same.
		return Objects.hashCode(getMethodName()) + Objects.hashCode(getCallsiteMethodName()) +
				Objects.hashCode(getMethodContainerName()) + Objects.hashCode(getMethodContainerObjectReference()) +
				Objects.hashCode(getFieldReferences()) + Objects.hashCode(getNamedParameters()) +
				Objects.hashCode(getNamedReturnParameter()) + Objects.hashCode(getUnnamedParameters()) +
				Objects.hashCode(getUnnamedAssignee());
	}

	// Standard accessors

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public String getMethodContainerName() {
		return methodContainerName;
	}

	public void setMethodContainerName(String methodContainerName) {
		this.methodContainerName = methodContainerName;
	}

	public boolean isStaticCall() {
		return isStaticCall;
	}

	public void setStaticCall(boolean isStaticCall) {
		this.isStaticCall = isStaticCall;
	}

	public String getCallsiteMethodName() {
		return callsiteMethodName;
	}

	public void setCallsiteMethodName(String callsiteMethodName) {
		this.callsiteMethodName = callsiteMethodName;
	}

	public PairList<MethodCallInputValueReference, MethodCallReturnValueReference> getUnnamedParameters() {
		return unnamedParameters;
	}

	public Map<String, Pair<MethodCallInputValueReference, MethodCallReturnValueReference>> getNamedParameters() {
		return namedParameters;
	}

	public TaintGraphReferenceBase getUnnamedAssignee() {
		return unnamedAssignee;
	}

	public void setUnnamedAssignee(TaintGraphReferenceBase unnamedAssignee) {
		this.unnamedAssignee = unnamedAssignee;
	}

	public Pair<String, TaintGraphReferenceBase> getNamedReturnParameter() {
		return namedReturnParameter;
	}

	public void setNamedReturnParameter(Pair<String, TaintGraphReferenceBase> namedReturnParameter) {
		this.namedReturnParameter = namedReturnParameter;
	}

	public Map<String, Pair<MethodCallInputValueReference, MethodCallReturnValueReference>> getFieldReferences() {
		return fieldReferences;
	}

	public int getCfgNodeId() {
		return cfgNodeId;
	}

	public void setCfgNodeId(int cfgNodeId) {
		this.cfgNodeId = cfgNodeId;
	}

	public TaintGraphReferenceBase getMethodContainerObjectReference() {
		return methodContainerObjectReference;
	}

	public void setMethodContainerObjectReference(TaintGraphReferenceBase methodContainerObjectReference) {
		this.methodContainerObjectReference = methodContainerObjectReference;
	}

	@Override
	public String toString() {
		// This prints the method name next to the qualified identifier, for example "Call of foo
		// in A.foo".
		return "Call of " + getMethodName() + " in " + getCalledMethodIdentifier();
	}
}
