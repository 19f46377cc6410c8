/*
 * Gives a list of project configurations its own type, handing the list straight to the
 * UnmodifiableList constructor from the commons library.
 */
package com.melnevo.index.backup;

import java.util.List;

import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** Unmodifiable list of {@link ProjectConfiguration}s. */
public class UnmodifiableProjectConfigurationList extends UnmodifiableList<ProjectConfiguration> {

    private static final long serialVersionUID = 1L;

    /** Constructor. */
    public UnmodifiableProjectConfigurationList(List<ProjectConfiguration> projectConfigurations) {
        super(projectConfigurations);
    }
}
