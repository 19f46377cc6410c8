/*
 * Adapts a Melnevo TokenElementInfo to SonarLint's ClientInputFile so an element can be analysed
 * from memory. Path, relative path and URI all derive from the element's uniform path, and
 * contents come from its text. The element counts as test code when it carries a
 * PartOfTestCodeDetail.
 */
package com.melnevo.index.findings.sonarlint;

import com.google.common.base.Charsets;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Paths;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.element_details.PartOfTestCodeDetail;
import org.solmerio.lib.commons.string.StringUtils;
import org.sonarsource.sonarlint.core.analysis.api.ClientInputFile;

/**
 * Implementation of {@link ClientInputFile} which represents a single element in
 * Melnevo.
 */
class SonarLintInputFile implements ClientInputFile {

	private final TokenElementInfo element;

	public SonarLintInputFile(TokenElementInfo element) {
		this.element = element;
	}

	@Override
	public String getPath() {
		return element.getUniformPath();
	}

	@Override
	public boolean isTest() {
		return element.getFirstDetailOfType(PartOfTestCodeDetail.class).isPresent();
	}

	@Override
	public Charset getCharset() {
		// Reported as UTF-8 for every element; inputStream supplies the same text converted to
		// bytes by StringUtils.stringToBytes.
		return Charsets.UTF_8;
	}

	/**
	 * Not used.
	 */
	@Override
	public <G> G getClientObject() {
		return null;
	}

	@Override
	public InputStream inputStream() {
		return new ByteArrayInputStream(StringUtils.stringToBytes(element.getText()));
	}

	@Override
	public String contents() {
		return element.getText();
	}

	@Override
	public String relativePath() {
		return element.getUniformPath();
	}

	@Override
	public URI uri() {
		// Path.toUri yields an absolute URI, so a relative uniform path is resolved against the
		// JVM working directory.
		return Paths.get(element.getUniformPath()).toUri();
	}
}
