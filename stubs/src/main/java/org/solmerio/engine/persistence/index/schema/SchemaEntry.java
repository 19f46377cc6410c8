// Stand-in for the host engine's org.solmerio.engine.persistence.index.schema.SchemaEntry (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index.schema;

/** Stand-in for the engine's SchemaEntry. */
public class SchemaEntry {
}
