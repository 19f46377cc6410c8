/*
 * Lists the extra Polarion work item fields, each constant holding the display label that
 * getReadableName returns; the annotation marks the enum for export to TypeScript.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.model.polarion;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
public enum
EPolarionAdditionalFieldName {

    COMPONENTS("Components"),

    SEVERITY("Severity"),

    RESOLUTION("Resolution"),

    DOCUMENT_NAME("Document name"),

    DOCUMENT_LINK("Document link");

    private final String readableName;

    EPolarionAdditionalFieldName(String readableName) {
        this.readableName = readableName;
    }

    public String getReadableName() {
        return readableName;
    }
}
