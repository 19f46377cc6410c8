/*
 * Feeds a two-row requirements CSV to the parser for its format and checks the parent of each
 * imported item.
 */
package com.melnevo.index.report.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.melnevo.index.report.ReportParserFactory;
import com.melnevo.index.requirements_tracing.model.SpecItem;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoSpecItems;

/** Imports a requirements CSV through the parser the factory creates for its format. */
class SpecItemCsvReportParserTest {

	/** A row without parent is imported beside a row with one. */
	@Test
	void importsRowsWithAndWithoutParent() throws Exception {
		// R1's last column, parent, is empty after its trailing comma; R2 names R1 as its parent.
		String csv = "id,subject,assignee,author,description,created,updated,status,closed,url,additional_assignees,"
				+ "linkRoles,linkedRequirements,type,typeAbbreviation,parent\n"
				+ "R1,Top,ann,bob,d,1,,open,false,http://r/1,,,,Requirement,REQ,\n"
				+ "R2,Child,ann,bob,d,2,,open,false,http://r/2,,,,Requirement,REQ,R1\n";
		IReportParser parser = ReportParserFactory.createParser(EReportFormat.REQUIREMENTS_CSV);
		// The only init argument given is the last one, "req".
		parser.init(null, null, null, null, null, null, "req");
		parser.parse(csv, null);

		List<SpecItem> items = parser.getInfos().filterByType(ExternalAnalysisImportInfoSpecItems.class).get(0)
				.getData();
		assertEquals(2, items.size());
		// The items keep the order of their rows, and an empty parent column gives a null parent,
		// not an empty string.
		assertNull(items.get(0).getParentId());
		assertEquals("R1", items.get(1).getParentId());
	}
}
