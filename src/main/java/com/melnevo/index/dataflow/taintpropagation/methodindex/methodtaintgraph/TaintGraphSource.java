package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import eu.cqse.check.framework.scanner.IToken;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/** A place where outside data (e.g. user input) enters a method: the start of a taint flow. */
public class TaintGraphSource extends TaintGraphReferenceBase {

	private static final long serialVersionUID = 1L;

	/** The text of the token that stands for the source. */
	private final String sourceText;

	/** Constructor. */
	public TaintGraphSource(IToken sourceToken, String name, TextRegionLocation location, String methodIdentifier) {
		// A source has no SSA versions, so its number is always 0.
		super(ETaintGraphReferenceType.SOURCE, name, location, 0, methodIdentifier);
		// Only the token's text is kept; the key needs nothing else of the token.
		this.sourceText = sourceToken.getText();
	}

	@Override
	public String getDataflowKey() {
		// Sources with the same name from different tokens get different keys through the token
		// text.
		return super.getDataflowKey() + " from " + sourceText;
	}
}
