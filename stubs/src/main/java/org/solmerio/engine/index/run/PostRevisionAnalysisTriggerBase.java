// Stand-in for the host engine's org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.run;

/** Stand-in for the engine's PostRevisionAnalysisTriggerBase. */
public abstract class PostRevisionAnalysisTriggerBase {
}
