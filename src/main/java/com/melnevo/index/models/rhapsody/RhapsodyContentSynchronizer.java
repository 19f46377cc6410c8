/*
 * Keeps a token element index in line with the Rhapsody model files held in a binary element
 * index, turning each model into a text element built from the code snippets it contains. On each
 * run, execute first removes entries for deleted model files and then adds or replaces entries for
 * added or changed ones. Both key lists come from the binary element delta and are filtered by
 * file extension. Each generated text is a header line followed by one block per snippet, and
 * every header or separator line added is recorded by its character range in a Deletion list
 * stored with the text.
 */
package com.melnevo.index.models.rhapsody;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Extracts source code snippets from external UML models whenever related resources change.
 */
public class RhapsodyContentSynchronizer extends AnalysisStepBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The extensions of Rhapsody UML models we handle. */
	private static final Set<String> RHAPSODY_EXTENSIONS = CollectionUtils.asHashSet("rpy", "rpw", "omd", "sbs", "clb",
			"msc", "pld", "ucd", "cmp", "dat", "cls");

	/** The binary element delta. */
	@DeltaSource(BinaryElementIndex.class)
	private KeyDelta binaryElementDelta;

	/** The Rhapsody Model index containing UML models. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BinaryElementIndex binaryElementIndex;

	/** The target index. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private BasicTokenElementIndex basicTokenElementIndex;

	@Override
	public void execute() throws StorageException {
		delete();
		addAndUpdate();
	}

	/** Remove deleted elements from target index */
	private void delete() throws StorageException {
		// Only keys with a Rhapsody extension are removed, because other binary elements never get
		// an entry in the target index. An empty list skips the index call.
		List<String> deleteKeys = CollectionUtils.filter(binaryElementDelta.getDeletedKeysAsStrings(),
				RhapsodyContentSynchronizer::isRhapsodyFile);
		if (!deleteKeys.isEmpty()) {
			basicTokenElementIndex.removeValues(deleteKeys);
		}
	}

	/** Add / update elements in target index. */
	private void addAndUpdate() throws StorageException {
		List<String> keys = binaryElementDelta.getAddedOrChangedKeysAsStrings();
		if (keys.isEmpty()) {
			return;
		}

		// Values are fetched for all changed keys, including non-Rhapsody ones, because the loop
		// relies on elementData lining up with keys by index.
		List<byte[]> elementData = binaryElementIndex.getValues(keys);
		PairList<String, BasicTokenElementInfo> values = new PairList<>();
		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i);
			if (!isRhapsodyFile(key)) {
				continue;
			}

			BasicTokenElementInfo elementInfo = createRhapsodyElement(key, elementData.get(i));
			values.add(key, elementInfo);
		}

		if (!values.isEmpty()) {
			basicTokenElementIndex.setValues(values);
		}
	}

	/** Creates {@link BasicTokenElementInfo} from given serialized UML model */
	private BasicTokenElementInfo createRhapsodyElement(String uniformPath, byte[] data) {
		// The header is 32 characters long, so the first Deletion is Deletion(0, 32).
		StringBuilder content = new StringBuilder("// Content extracted by Melnevo\n");
		List<Deletion> deletions = new ArrayList<>();
		deletions.add(new Deletion(0, content.length(), true));
		// C++ is the fallback language. It stays in place when the model cannot be parsed, and the
		// element then holds only the header.
		ELanguage language = ELanguage.CPP;
		try {
			RhapsodyCodeExtractor extractor = RhapsodyCodeExtractor.parse(StringUtils.bytesToString(data));
			language = extractor.getLanguage();
			PairList<String, String> snippets = extractor.getCodeSnippets();
			for (int i = 0; i < snippets.size(); i++) {
				insertSnippet(snippets.getFirst(i), snippets.getSecond(i), content, deletions);
			}
		} catch (RhapsodyParsingException e) {
			LOGGER.warn("Could not parse Rhapsody model " + uniformPath, e);
		}

		return new BasicTokenElementInfo(uniformPath, language, content.toString(), deletions, Collections.emptyList());
	}

	/** Inserts a single code snippet into the given element */
	private static void insertSnippet(String name, String code, StringBuilder content, List<Deletion> deletions) {
		String comment = "\n// Model element: " + name + "\n";
		// The Deletion starts at the content length before appending and spans exactly the
		// comment. Example: after the 32-character header, a snippet named "A" adds a 21-character
		// comment recorded as Deletion(32, 53).
		int length = content.length();
		deletions.add(new Deletion(length, length + comment.length(), true));
		content.append(comment);
		// Line breaks in the snippet are normalized to \n, and a final \n ends each block, so the
		// next comment starts on its own line.
		content.append(StringUtils.replaceLineBreaks(code, "\n"));
		content.append("\n");
	}

	/** Checks if an external element is a Rhapsody UML model */
	private static boolean isRhapsodyFile(String key) {
		// Extension matching ignores case, so Model.RPY counts as a model. Paths with no extension
		// are never treated as models.
		String extension = UniformPathUtils.getExtension(key);
		if (extension == null) {
			return false;
		}
		return RHAPSODY_EXTENSIONS.contains(extension.toLowerCase());
	}
}
