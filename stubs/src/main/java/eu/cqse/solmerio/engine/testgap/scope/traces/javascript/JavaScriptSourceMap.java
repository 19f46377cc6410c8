// Stand-in for the host engine's eu.cqse.solmerio.engine.testgap.scope.traces.javascript.JavaScriptSourceMap (not part of this program): only the members this program calls.
package eu.cqse.solmerio.engine.testgap.scope.traces.javascript;

/** Stand-in for the engine's JavaScriptSourceMap. */
public class JavaScriptSourceMap {
}
