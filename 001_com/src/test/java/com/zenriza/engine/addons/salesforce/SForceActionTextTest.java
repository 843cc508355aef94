/*
 * Tests what SForceToFileActionCodeI reads from its action text and how it names output files.
 * setActionTxtCode followed by parseQueries fills sObjectList and the per-object QueryInf that
 * getQuery returns. Each QueryInf holds the query text, the typed fields and the deleted-row
 * options. The private static getFileName, reached by reflection, fills a file name pattern with
 * the sObject name.
 */
package com.zenriza.engine.addons.salesforce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

/**
 * What the Salesforce extract actions read from their action text, and how the file action names
 * its output files.
 */
class SForceActionTextTest {

	/**
	 * Five declarations cover plain fields, an offset back from now, explicit dates, a non-boolean
	 * flag, and a query holding XML entities. Attribute names are spelled as the parser reads
	 * them.
	 */
	private static final String QUERIES = "<queries>"
			+ "<query sObjectName=\"Account\"><field name=\"Id\" xmlType=\"string\"/>"
			+ "<field name=\"CreatedDate\" xmlType=\"dateTime\" fixedwidth=\"20\"/>SELECT Id, CreatedDate FROM Account</query>"
			+ "<query sObjectName=\"Contact\" getDeletedRow=\"1\" deletionDateOffset=\"3\" deletionDateOffsetUnit=\"HOUR\">SELECT Id FROM Contact</query>"
			+ "<query sObjectName=\"Lead\" getDeletedRow=\"true\" deletetionStartDate=\"2024-01-01T00:00:00Z\""
			+ " deletetionEndDate=\"2024-01-31T12:00:00Z\">SELECT Id FROM Lead</query>"
			+ "<query sObjectName=\"Task\" getDeletedRow=\"yes\">SELECT Id FROM Task</query>"
			+ "<query sObjectName=\"Event\" getDeletedRow=\"1\" deletionDateOffsetUnit=\"MILLISECOND\">"
			+ "SELECT Id FROM Event WHERE NumberOfEmployees &lt; 12 and Name != 'Quillon &amp; Sons'</query>"
			+ "</queries>";

	@Test
	void queryDeclarationsAreReadFromTheActionText() throws Exception {
		SForceToFileActionCodeI action = new SForceToFileActionCodeI();
		action.setActionTxtCode(QUERIES);
		action.parseQueries();
		// Objects are listed in document order.
		assertEquals(List.of("Account", "Contact", "Lead", "Task", "Event"), action.sObjectList);

		SForceBaseActionCodeI.QueryInf account = action.getQuery("Account");
		assertEquals("SELECT Id, CreatedDate FROM Account", account.query);
		// Field names keep their declaration order, and xmlType gives each field's type.
		assertEquals(List.of("Id", "CreatedDate"), account.getSortedFieldNames());
		assertEquals(Map.of("Id", "string", "CreatedDate", "dateTime"), account.getXmlTypes());
		// With no getDeletedRow attribute, deleted rows are not requested.
		assertFalse(account.getDeletedData);

		// deleted rows over an offset back from now
		SForceBaseActionCodeI.QueryInf contact = action.getQuery("Contact");
		assertTrue(contact.getDeletedData);
		// With the offset form, no start date is set.
		assertNull(contact.deletetionStartDate);
		assertEquals(3, contact.offset);
		// The unit name is mapped to the Calendar field constant.
		assertEquals(Calendar.HOUR, contact.offsetUnit);

		// deleted rows over given dates
		SForceBaseActionCodeI.QueryInf lead = action.getQuery("Lead");
		assertTrue(lead.getDeletedData);
		// Explicit dates are parsed into Calendar objects.
		assertEquals(2024, lead.deletetionStartDate.get(Calendar.YEAR));
		assertEquals(31, lead.deletetionEndDate.get(Calendar.DAY_OF_MONTH));

		// text holding entities is one query, and the unit is kept
		SForceBaseActionCodeI.QueryInf event = action.getQuery("Event");
		// Entities are decoded, and the text stays a single query.
		assertEquals("SELECT Id FROM Event WHERE NumberOfEmployees < 12 and Name != 'Quillon & Sons'", event.query);
		// MILLISECOND is kept as given.
		assertEquals(Calendar.MILLISECOND, event.offsetUnit);

		// only xsd:boolean values ask for deleted rows
		assertFalse(action.getQuery("Task").getDeletedData);
		// An object that was not declared gives null rather than an exception.
		assertNull(action.getQuery("Opportunity"));
	}

	@Test
	void anEmptyActionTextIsRefused() {
		SForceToFileActionCodeI action = new SForceToFileActionCodeI();
		action.setActionTxtCode("");
		// An empty action text is rejected with EngineExceptionI.
		assertThrows(EngineExceptionI.class, action::parseQueries);
	}

	@Test
	void outputFileNameComesFromThePattern() throws Exception {
		// The method is private and static, so it is opened for access and invoked with a null
		// receiver.
		Method fileName = SForceToFileActionCodeI.class.getDeclaredMethod("getFileName", String.class, String.class);
		fileName.setAccessible(true);
		// The token is matched regardless of case and replaced by the name; the unknown token [X]
		// is removed, giving out_Account_.csv.
		assertEquals("out_Account_.csv", fileName.invoke(null, "Account", "out_[SObjectName]_[X].csv"));
		assertEquals("Account.txt", fileName.invoke(null, "Account", "[sobjectname].txt"));
		// A pattern without tokens is returned unchanged.
		assertEquals("fixed.csv", fileName.invoke(null, "Account", "fixed.csv"));
		// only letters and digits make a token
		assertEquals("a[b_c]Contact", fileName.invoke(null, "Contact", "a[b_c][SOBJECTNAME]"));
	}
}
