/*
 * Fingerprints a shallow entity by hashing the concatenated texts of its included tokens, UTF-8
 * encoded, with Guava's 128-bit MurmurHash3, so equal token texts always give the same hex string.
 */
package com.melnevo.index.tests.extractor;

import com.google.common.hash.Hashing;

import eu.cqse.check.framework.shallowparser.TokenStreamTextUtils;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.nio.charset.StandardCharsets;

public class TestCaseExtractionUtils {

	public static String buildImplementationHash(ShallowEntity shallowEntity) {
		String concatenatedTokens = TokenStreamTextUtils.concatTokenTexts(shallowEntity.includedTokens());
		return Hashing.murmur3_128().hashString(concatenatedTokens, StandardCharsets.UTF_8).toString();
	}
}
