/*
 * Adapts one TokenElementInfo to SonarLint's ClientInputFile so the engine can analyze in-memory
 * text with no file on disk. The path, relative path and URI all come from the element's uniform
 * path, the contents and stream from its text, and the test flag from whether a
 * PartOfTestCodeDetail is attached.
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
import org.sonarsource.sonarlint.core.client.api.common.analysis.ClientInputFile;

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
		// A file counts as test code exactly when the element carries at least one
		// PartOfTestCodeDetail.
		return element.getFirstDetailOfType(PartOfTestCodeDetail.class).isPresent();
	}

	@Override
	public Charset getCharset() {
		return Charsets.UTF_8;
	}

	@Override
	public <G> G getClientObject() {
		// No client object is attached, so this yields null for any requested type G.
		return null;
	}

	@Override
	public InputStream inputStream() {
		// Each call builds a fresh stream over the current text, so callers may read it more than
		// once.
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
		// Path.toUri makes a relative uniform path absolute against the working directory, so the
		// URI does not match relativePath() textually.
		return Paths.get(element.getUniformPath()).toUri();
	}
}
