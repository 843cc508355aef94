package com.torrimex.salesforce.bulk.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.torrimex.salesforce.bulk.csvwriter.CsvJobWriter;
import com.torrimex.salesforce.bulk.jobController.RawResponseLine;

/**
 * The CSV rules a Bulk API 2.0 run rests on: how job files are written, how result lines are split,
 * and how a result line is matched back to the record sent.
 */
class SalesForceBulkUtilsTest {

	@Test
	void parseCsvLineSplitsQuotedFields() {
		assertArrayEquals(new String[] { "a", "b", "c" }, SalesForceBulkUtils.parseCsvLine("\"a\",\"b\",\"c\""));
		// a comma inside a value is no boundary
		assertArrayEquals(new String[] { "a,b", "c" }, SalesForceBulkUtils.parseCsvLine("\"a,b\",\"c\""));
		// doubled quotes are unescaped, also right before a boundary
		assertArrayEquals(new String[] { "x\"", "y" }, SalesForceBulkUtils.parseCsvLine("\"x\"\"\",\"y\""));
		assertArrayEquals(new String[] { "say \"hi\" now", "z" }, SalesForceBulkUtils.parseCsvLine("\"say \"\"hi\"\" now\",\"z\""));
		// an escaped quote followed by a comma and another escaped quote stays inside the value
		assertArrayEquals(new String[] { "a\",\"b", "c" }, SalesForceBulkUtils.parseCsvLine("\"a\"\",\"\"b\",\"c\""));
		// empty values, first and last
		assertArrayEquals(new String[] { "", "b", "" }, SalesForceBulkUtils.parseCsvLine("\"\",\"b\",\"\""));
		assertArrayEquals(new String[] { "only" }, SalesForceBulkUtils.parseCsvLine("\"only\""));
	}

	@Test
	void csvJobWriterQuotesEveryValueAndParsesBack() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CsvJobWriter writer = new CsvJobWriter(out);
		writer.addRow(Arrays.asList("Name", "Description"));
		writer.addRow(Arrays.asList("a\"b", null));
		writer.addRow(Arrays.asList("x,y", "\"q\""));
		String csv = out.toString(StandardCharsets.UTF_8);
		// rows are separated by LF, with no newline after the last one
		assertEquals("\"Name\",\"Description\"\n\"a\"\"b\",\"\"\n\"x,y\",\"\"\"q\"\"\"", csv);

		String[] lines = csv.split("\n");
		assertArrayEquals(new String[] { "a\"b", "" }, SalesForceBulkUtils.parseCsvLine(lines[1]));
		assertArrayEquals(new String[] { "x,y", "\"q\"" }, SalesForceBulkUtils.parseCsvLine(lines[2]));
	}

	@Test
	void resultLineIsMatchedToTheRecordSentByItsFieldsHash() throws Exception {
		// a successful-results header: Salesforce's two columns, then the uploaded ones
		LinkedHashMap<String, String> fields = SalesForceBulkUtils.parseResponseHeader("\"sf__Id\",\"sf__Created\",\"Name\",\"Ext__c\"");
		assertEquals(List.of("Name", "Ext__c"), List.copyOf(fields.keySet()));
		assertNull(fields.get("Name"));

		RawResponseLine line = SalesForceBulkUtils.parseResponseLine("\"001xx0000001\",\"true\",\"Acme, Inc\",\"E-1\"", fields);
		assertEquals("001xx0000001", line.getSalesForceId());
		assertEquals("true", line.getMessage());
		assertEquals("Acme, Inc", line.getBusinessFields().get("Name"));

		// the record as it was written, its fields in another order, gives the same hash
		Map<String, String> sent = new LinkedHashMap<>();
		sent.put("Ext__c", "E-1");
		sent.put("Name", "Acme, Inc");
		assertEquals(SalesForceBulkUtils.computeHash(sent), SalesForceBulkUtils.computeHash(line.getBusinessFields()));
		sent.put("Name", "Other");
		assertNotEquals(SalesForceBulkUtils.computeHash(sent), SalesForceBulkUtils.computeHash(line.getBusinessFields()));
	}
}
