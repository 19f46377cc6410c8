package com.melnevo.index.findings.sonarlint;

import org.sonar.api.Plugin;
import org.sonar.api.server.rule.RulesDefinition;
import org.sonarsource.api.sonarlint.SonarLintSide;

/**
 * A minimal analyzer plugin for {@link SonarLintRulesExtractorTest}: it registers itself as the definition of a
 * {@code java} rules repository with two rules, {@code java:S100} and {@code java:S101}.
 */
@SonarLintSide
public class SonarLintTestPlugin implements Plugin, RulesDefinition {

	@Override
	public void define(Plugin.Context context) {
		// The plugin registers itself, so the one object is both the plugin and the rules
		// definition.
		context.addExtension(this);
	}

	@Override
	public void define(RulesDefinition.Context context) {
		// Repository key java makes the rule keys java:S100 and java:S101, as in the extractor
		// test's mappings.
		NewRepository repository = context.createRepository("java", "java").setName("Test rules");
		repository.createRule("S100").setName("Mapped rule").setHtmlDescription("<p>Mapped.</p>");
		repository.createRule("S101").setName("Unmapped rule").setHtmlDescription("<p>Not mapped.</p>");
		repository.done();
	}
}
