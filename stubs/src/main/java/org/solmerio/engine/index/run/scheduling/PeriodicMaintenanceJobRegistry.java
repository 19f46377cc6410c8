// Stand-in for the host engine's org.solmerio.engine.index.run.scheduling.PeriodicMaintenanceJobRegistry (not part of this program): only the members this program calls.
package org.solmerio.engine.index.run.scheduling;

/** Stand-in for the engine's PeriodicMaintenanceJobRegistry. */
public class PeriodicMaintenanceJobRegistry {
}
