/*
 * Holds a user-set regular expression that marks Simulink libraries as opaque, described by its
 * field as libraries treated like basic blocks. The value is read through loadFromIndex from a
 * project option index, and a fresh default instance is used when the registry returns null.
 * validate and getOpaqueLibrariesPatternAsPredicate compile the same pattern, so a pattern that
 * passes validation will not make the predicate throw.
 */
package com.melnevo.index.simulink.option;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;

import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Option to define Simulink libraries as opaque. */
@OptionCategory(category = EOptionCategory.SIMULINK, orderingHint = 500)
public class SimulinkOpaqueLibrariesOption implements IOption {

    /** Serialization ID. */
    private static final long serialVersionUID = 1L;

    /** Option name for storing the Simulink opaque libraries option. */
    public static final String OPTION_NAME = "simulink.opaque-libraries";
    /**
     * Human-readable label paired with OPTION_NAME.
     */
    public static final String OPTION_DESCRIPTION = "Opaque Libraries";

    /** Pattern for all opaque libraries. */
    @JsonProperty("opaqueLibrariesPattern")
    @OptionFieldDescription(description = "Regex pattern for libraries that are treated like basic blocks")
    public String opaqueLibrariesPattern = "";

    /** {@inheritDoc} */
    @Override
    public String validate(IStorageInfo info, InstanceConfiguration instanceConfig) {
        // Compilation is only attempted when StringUtils.isEmpty reports the pattern as non-empty,
        // so an empty setting always validates.
        if (!StringUtils.isEmpty(opaqueLibrariesPattern)) {
            try {
                Pattern.compile(opaqueLibrariesPattern);
            } catch (PatternSyntaxException e) {
                // The compiler's own message is appended, so the user sees where the syntax
                // failed.
                return "Invalid pattern: " + opaqueLibrariesPattern + ". " + e.getMessage();
            }
        }

        // null signals that no error was found; any other return value is the error text.
        return null;
    }

    /**
     * Returns a {@link Predicate} whether to consider a Simulink library as opaque.
     * 
     * @throws StorageException if pattern cannot be compiled
     */
    public Predicate<String> getOpaqueLibrariesPatternAsPredicate() throws StorageException {
        if (StringUtils.isEmpty(opaqueLibrariesPattern)) {
            // When no pattern is set, every library name is rejected, so nothing is opaque.
            return x -> false;
        }

        try {
            // The pattern is compiled once here and captured by the lambda, so repeated tests do
            // not recompile it.
            Pattern pattern = Pattern.compile(opaqueLibrariesPattern);
            // matches() requires the whole name to match, not a substring: with "lib.*", "libA" is
            // opaque but "mylibA" is not.
            return string -> pattern.matcher(string).matches();
        } catch (PatternSyntaxException e) {
            // The syntax error is wrapped as a StorageException with the same message format that
            // validate uses.
            throw new StorageException("Invalid pattern: " + opaqueLibrariesPattern + ". " + e.getMessage(), e);
        }
    }

    /** Returns the Simulink opaque libraries option loaded from the given project option index. */
    public static SimulinkOpaqueLibrariesOption loadFromIndex(ProjectOptionIndex projectOptionIndex)
            throws StorageException {
        SimulinkOpaqueLibrariesOption option = ProjectOptionRegistry.getInstance()
                .getOption("<p>", OPTION_NAME, null, SimulinkOpaqueLibrariesOption.class, projectOptionIndex);

        // Callers never receive null; they get an instance with the default pattern instead.
        if (option == null) {
            return new SimulinkOpaqueLibrariesOption();
        } else {
            return option;
        }
    }
}
