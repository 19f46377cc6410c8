package com.melnevo.index.code_change;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.index.shared.TokenElementInfo;

/** Helpers for the code change tracking. */
public class CodeChangeUtils {

	/**
	 * Returns the shallow entities regions are built from: for C and C++ those parsed from the raw (not preprocessed)
	 * tokens, since preprocessing may move code; for other languages those without preprocessor tokens.
	 */
	public static List<ShallowEntity> getRawOrShallowEntities(TokenElementInfo element) {
		// Only elements with language CPP take the raw entities. Every other language takes the
		// entities without preprocessor tokens.
		if (element.getLanguage() == ELanguage.CPP) {
			return element.getRawShallowEntities();
		}
		return element.getShallowEntitiesWithoutPreprocessorTokens();
	}
}
