/*
 * Holds two server-wide limit settings as a Jackson-serialized option, checks the project limit on
 * validation, and reads the stored instance back through the server option registry. Both static
 * helpers look the option up by OPTION_NAME in the given index and fall back to fixed values when
 * nothing is stored, so their callers never receive null.
 */
package com.melnevo.index.melnevo.io;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * This is the option class to store the Melnevo IO Limit configuration: a
 * login limit and a maximum project limit (100 by default).
 */
@OptionCategory(category = EOptionCategory.LIMITS, orderingHint = 1500)
public class MelnevoIOLimitOption implements IOption {

    private static final long serialVersionUID = 1L;

    /**
     * Key under which the option is stored and under which both static helpers look it up.
     */
    public static final String OPTION_NAME = "melnevo.io.limit";

    public static final String OPTION_DESCRIPTION = "Melnevo IO Options";

    /**
     * The explicit Jackson property name fixes the serialized key, so renaming the field does not
     * change stored data.
     */
    @JsonProperty("cqseLoginLimit")
    @OptionFieldDescription(description = "Limit Login to Example Corp members")
    public boolean cqseLoginLimit = false;

    /**
     * -1 is the sentinel for no limit; validate rejects anything below it, so 0 is accepted.
     */
    @JsonProperty("projectLimit")
    @OptionFieldDescription(description = "Maximum number of projects per Melnevo IO Instance. To impose no limit, enter -1.")
    public int projectLimit = 100;

    @Override
    public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
        // A null result means the option is valid, and a non-null string is the error message; for
        // example -1 and 0 pass, -2 fails.
        if (projectLimit < -1) {
            return "Project Limit must not be less than -1.";
        }
        return null;
    }

    /**
     * Helper method to get the login limit option. Returns true if the option is
     * not set.
     */
    public static boolean isCQSELoginLimitEnabled(ServerOptionIndex serverOptionIndex) throws StorageException {
        MelnevoIOLimitOption melnevoIOLimitOption = ServerOptionRegistry.getInstance()
                .getServerOption(MelnevoIOLimitOption.OPTION_NAME,
                        MelnevoIOLimitOption.class,
                        serverOptionIndex);
        // With no stored option the limit counts as on, unlike the false field default that
        // applies once an instance exists.
        if (melnevoIOLimitOption == null) {
            return true;
        } else {
            return melnevoIOLimitOption.cqseLoginLimit;
        }
    }

    /**
     * Helper method to get the project limit option. Returns -1 if the option is
     * not set.
     */
    public static int getProjectLimit(ServerOptionIndex serverOptionIndex) throws StorageException {
        MelnevoIOLimitOption melnevoIOLimitOption = ServerOptionRegistry.getInstance()
                .getServerOption(MelnevoIOLimitOption.OPTION_NAME,
                        MelnevoIOLimitOption.class,
                        serverOptionIndex);
        // With no stored option the result is -1, meaning no limit, not the field default of 100.
        if (melnevoIOLimitOption == null) {
            return -1;
        } else {
            return melnevoIOLimitOption.projectLimit;
        }
    }

}
