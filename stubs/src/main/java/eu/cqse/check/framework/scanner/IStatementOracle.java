// Stand-in for the host engine's eu.cqse.check.framework.scanner.IStatementOracle (not part of this program): only the members this program calls.
package eu.cqse.check.framework.scanner;

/** Stand-in for the engine's IStatementOracle. */
public interface IStatementOracle {
}
