// Stand-in for the host engine's com.melnevo.core.migration.migrators.XmlToJsonMigrator (not part of this program): only the members this program calls.
package com.melnevo.core.migration.migrators;

/** Stand-in for the engine's XmlToJsonMigrator. */
public class XmlToJsonMigrator {
}
