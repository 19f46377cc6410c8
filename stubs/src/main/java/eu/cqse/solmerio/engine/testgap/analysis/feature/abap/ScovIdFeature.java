// Stand-in for the host engine's eu.cqse.solmerio.engine.testgap.analysis.feature.abap.ScovIdFeature (not part of this program): only the members this program calls.
package eu.cqse.solmerio.engine.testgap.analysis.feature.abap;

/** Stand-in for the engine's ScovIdFeature. */
public class ScovIdFeature {
}
