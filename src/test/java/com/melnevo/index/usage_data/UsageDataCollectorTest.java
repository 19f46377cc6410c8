package com.melnevo.index.usage_data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.index.IndexServerStart;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.JsonUtils;

/** Tests {@link UsageDataCollector} on the start's engine stand-in. */
class UsageDataCollectorTest {

	/** The usage data names the Java VM and the operating system the start runs on. */
	@Test
	void reportsJavaAndOperatingSystem() throws Exception {
		IndexServerStart start = new IndexServerStart();
		JsonNode systemInformation = JsonUtils
				.deserializeFromJson(new UsageDataCollector(start.getIndexLayer()).collect(new UsageDataReportingOption()))
				.get("systemInformation");
		// The expected texts are built from the same system properties, so the test holds on any
		// VM and system: "name version" and "name version (arch)".
		assertEquals(System.getProperty("java.vm.name") + " " + System.getProperty("java.runtime.version"),
				systemInformation.get("javaVersion").asText());
		assertEquals(System.getProperty("os.name") + " " + System.getProperty("os.version") + " ("
				+ System.getProperty("os.arch") + ")", systemInformation.get("operatingSystem").asText());
	}
}
