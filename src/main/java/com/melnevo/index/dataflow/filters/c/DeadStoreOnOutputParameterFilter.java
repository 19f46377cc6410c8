package com.melnevo.index.dataflow.filters.c;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Removes useless variable assignment warnings for output parameters. These parameters become input parameters after
 * assigning a value.
 *
 * <b>For example:</b>
 *
 * <code><pre>
 * void assignAndPrint(int a){
 *
 *    	int b = 2;
 *    	a = 1;			// Assigning a value to `a` changes it from an output parameter to an input parameter...
 *    	print(b);		// ...which is used here.
 *
 *    	print(a);
 *
 * }
 * </pre></code>
 */
public class DeadStoreOnOutputParameterFilter implements IFalsePositiveFilter {

    @Override
    public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph, List<ShallowEntity> fileEntities, TokenElementInfo element) throws SolmeRioException {
        if (element.getLanguage() != ELanguage.CPP) {
            return false;
        }

        // The root node carries the parameter list, so a warning on the root is treated as
        // concerning a parameter.
        if (controlFlowGraph.getRoot().equals(statement)) {
            return isFilteredOutParameter(controlFlowGraph, variable);
        }

        // The name only has to appear somewhere among the root tokens. Any token with that text,
        // not only a parameter, satisfies this.
        return variableIsAssigned(statement, variable)
                && controlFlowGraph.getRoot().getTokens().stream().anyMatch(token -> token.getText().equals(variable));
    }

    private static boolean variableIsAssigned(ControlFlowNode statement, String variable) {
        return statement.getReadWriteInfo().getAssignments().stream()
                .anyMatch(assignment -> assignment.getChangedVariable().equals(variable));
    }

    /**
     * This filter is used to remove warnings of type onOutputParameters parameters.
     * <p>
     * Returns true if one of the assignments in the method equals the searched variable.
     */
    private static boolean isFilteredOutParameter(ControlFlowGraph controlFlowGraph, String variable) {
        // This returns true if any node assigns the variable, in depth-first order, regardless of
        // where that node sits relative to reads.
        for (ControlFlowNode statement : controlFlowGraph.listDepthFirst()) {
            if (variableIsAssigned(statement, variable)) {
                return true;
            }
        }
        return false;
    }

}
