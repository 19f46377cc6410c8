// Writes the check description files (<check>.md, read by ToolConfigurationBase.getDescription) of a tool from the
// tool's own rule metadata: one line of plain Markdown a rule. Usage: node write-descriptions.js <tool> <source> <dir>
//   eslint    <node_modules holding eslint>                  meta.docs.description of each built-in rule
//   tslint    <tslint package>                                metadata.description of each rule (needs typescript)
//   abaplint  <node_modules holding @abaplint/core>          shortDescription of each rule
//   sonarlint <folder of the analyzers' org/sonar/l10n files> title of each rule of the Java, Kotlin and PHP analyzers
//   sonarlint-cs <folder of the C# analyzer's org/sonar/plugins/csharp files> title of each rule
// The build runs it for ESLint, SonarLint and SonarLint C#; the TSLint and abaplint files in the resources were written with it once.
const fs = require("fs");
const path = require("path");
const [tool, source, target] = process.argv.slice(2);

/** Returns the rules' descriptions by file name. */
function readDescriptions() {
	const result = {};
	if (tool === "eslint") {
		require(path.resolve(source, "eslint/lib/rules")).forEach((rule, id) => result[id] = rule.meta.docs.description);
	} else if (tool === "tslint") {
		const rulesDir = path.resolve(source, "lib/rules");
		for (const file of fs.readdirSync(rulesDir).filter(name => name.endsWith("Rule.js"))) {
			const metadata = require(path.join(rulesDir, file)).Rule.metadata;
			result[metadata.ruleName] = metadata.description;
		}
	} else if (tool === "abaplint") {
		for (const rule of require(path.resolve(source, "@abaplint/core")).ArtifactsRules.getRules()) {
			result[rule.getMetadata().key] = rule.getMetadata().shortDescription;
		}
	} else if (tool === "sonarlint") {
		for (const language of ["java", "kotlin", "php"]) {
			const rulesDir = path.resolve(source, "org/sonar/l10n", language, "rules", language);
			for (const file of fs.readdirSync(rulesDir).filter(name => name.endsWith(".json"))) {
				const title = JSON.parse(fs.readFileSync(path.join(rulesDir, file), "utf8")).title;
				if (title) {
					result[language + "_" + file.replace(/(_java)?\.json$/, "")] = title;
				}
			}
		}
		// the Java analyzer's NoSonar rule has the metadata of RSPEC-1291 (its @RspecKey)
		result.java_NoSonar = result.java_S1291;
	} else if (tool === "sonarlint-cs") {
		const rulesDir = path.resolve(source, "org/sonar/plugins/csharp");
		for (const file of fs.readdirSync(rulesDir).filter(name => /^S\d+\.json$/.test(name))) {
			result[file.replace(/\.json$/, "")] = JSON.parse(fs.readFileSync(path.join(rulesDir, file), "utf8")).title;
		}
	} else {
		throw new Error("Unknown tool " + tool);
	}
	return result;
}

fs.mkdirSync(target, { recursive: true });
for (const [id, description] of Object.entries(readDescriptions())) {
	fs.writeFileSync(path.join(target, id + ".md"), description.trim() + "\n");
}
