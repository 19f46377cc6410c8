package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper;

import com.polarion.alm.ws.client.types.tracker.Folder;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/** Retrieves the subspaces for a given spaceId. */
/* package */ class SubspaceRetriever {

    /**
     * Retrieves all subspaces located under the given parent space. A folder
     * belongs to the parent space if its title or name, without its own title,
     * starts with the parent space followed by " /".
     *
     * @param allFolders  all {@link Folder}s known to Polarion.
     * @param parentSpace The parent space before which all folders to return must
     *                    be located. Without trailing slash.
     * @return A set of the names of all subspaces of the given parent space.
     */
    public static Set<String> getSubspaces(Folder[] allFolders, String parentSpace) {
        CCSMAssert.isNotNull(allFolders);
        CCSMAssert.isNotEmpty(parentSpace, "parentSpace must not be empty");
        Set<String> result = new HashSet<>();
        // Appending " /" keeps a sibling such as "Spec2" from matching parent "Spec"; only folders
        // strictly below the parent match.
        final String parentSpaceWithSeparator = parentSpace + " /";
        for (Folder folder : allFolders) {
            // Stripping the folder's own title leaves its parent path, so a folder titled exactly
            // like the parent space does not match itself.
            final String parentStructure = StringUtils.stripSuffix(folder.getTitleOrName(), folder.getTitle());
            if (parentStructure.startsWith(parentSpaceWithSeparator)) {
                // The folder name is collected, not the title used for matching.
                result.add(folder.getName());
            }
        }
        return result;
    }
}
