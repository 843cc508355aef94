/*
 * Checks the record-state rules of a Bulk 2.0 run, first on JobRecordStateV2 alone and then
 * through RecordControllerV2 against the Salesforce stub registered as a JUnit extension. The
 * controller helper builds each controller with OAuth pointed at the stub's token endpoint and
 * writes job files into a fresh temporary folder under the prefix acc. Both end-to-end tests
 * follow the same order: newRecord for each row, then stopSendRecord, then await each record's
 * outcome, then close.
 */
package com.torrimex.salesforce.bulk.recordController;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarara.xdi.base.core.auth.OAuth2;
import com.drarara.xdi.base.core.auth.OAuth2Metadata;
import com.torrimex.salesforce.bulk.configuration.SfBulkConfiguration;
import com.torrimex.salesforce.bulk.jobController.JobControllerV2.SalesForceResponse;
import com.torrimex.salesforce.bulk.recordState.JobRecordStateV2;
import com.torrimex.salesforce.bulk.recordState.RecordStateAndStatus;
import com.torrimex.salesforce.bulk.recordState.RecordStatus;
import com.torrimex.salesforce.bulk.utils.SalesForceBulkUtils;
import com.zenriza.engine.addons.salesforce.SForceErrorAcceptance;
import com.zenriza.engine.addons.salesforce.SalesforceStubExtension;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import endolabs.salesforce.bulkv2.type.OperationEnum;

/** The record-state rules a Bulk 2.0 run rests on: job cuts and record ids, result reading, statuses. */
class RecordStateV2Test {

	@RegisterExtension
	static SalesforceStubExtension sf = new SalesforceStubExtension();

	@TempDir
	Path dir;

	private RecordControllerV2 controller(OperationEnum op, List<String> fields, int jobSize, int maxConcurrent, int tolerance) throws Exception {
		OAuth2Metadata otmd = new OAuth2Metadata();
		otmd.tokenEndpoint = sf.url() + "/services/oauth2/token";
		otmd.clientId = "stub-client-id";
		otmd.clientSecret = "stub-client-secret";
		otmd.login = "user@example.com";
		otmd.password = "secret";
		otmd.flowType = "Resource Owner Password Credentials Grant";
		otmd.clientCredentialPolicy = OAuth2.CredentialMode.PARAMETER_CLIENT_ID_AND_SECRET;
		SfBulkConfiguration.SalesforceParameter p = new SfBulkConfiguration.SalesforceParameter(sf.url(), op, "Account", fields, Set.of(), 50, jobSize,
				new SForceErrorAcceptance(tolerance), maxConcurrent, null, null);
		return new RecordControllerV2(new SfBulkConfiguration(otmd, p, new SfBulkConfiguration.WorkingFolder(dir.toString(), "acc"),
				LogManager.getLogger(getClass())));
	}

	private static RecordStateAndStatus await(RecordControllerV2 c, int record) throws InterruptedException {
		// Returns the record's status together with its job's record state, which the tests read
		// responses from.
		return SalesForceBulkUtils.waitRecordProcessed(c, record, 50);
	}

	@Test
	void jobStateGivesSuccessFirstAndLostRecordsAsErrorsWithoutResponse() {
		SalesForceResponse ok = new SalesForceResponse("h1", "001A", "true");
		SalesForceResponse ko = new SalesForceResponse("h2", "", "REQUIRED_FIELD_MISSING:Required fields are missing: [Name]:Name --");
		// Record 3 is in both the success and failure maps, and record 4 is only in the list,
		// which shows which source wins.
		JobRecordStateV2 s = new JobRecordStateV2(Map.of(1, ok, 3, ok), Map.of(2, ko, 3, ko), List.of(4));
		// Success outranks failure, so record 3 reads SUCCESS with the ok response.
		assertEquals(RecordStatus.SUCCESS, s.getRecordStatus(3));
		assertEquals(ok, s.getRecordResponse(3));
		assertEquals(RecordStatus.ERROR, s.getRecordStatus(2));
		assertEquals(ko, s.getRecordResponse(2));
		// A record in the list is an ERROR with no response; record 5, which is known nowhere, has
		// neither a status nor a response.
		assertEquals(RecordStatus.ERROR, s.getRecordStatus(4));
		assertNull(s.getRecordResponse(4));
		assertNull(s.getRecordStatus(5));
		assertNull(s.getRecordResponse(5));
	}

	@Test
	void insertIsCutIntoJobFilesAndEachRecordFindsItsResult() throws Exception {
		// A job size of 2 cuts three records into two jobs: records 0 and 1 go into job 0 and
		// record 2 into job 1.
		RecordControllerV2 c = controller(OperationEnum.INSERT, List.of("Name", "AnnualRevenue"), 2, -1, -1);
		c.newRecord(0, Arrays.asList("Two\nlines, \"quoted\"", "10"));
		c.newRecord(1, Arrays.asList("Bad revenue", "ten"));
		c.newRecord(2, Arrays.asList("Third", "30"));
		// Every value is quoted, inner quotes are doubled, the embedded newline stays inside its
		// quotes, and no line break follows the last row.
		assertEquals("\"Name\",\"AnnualRevenue\"\n\"Two\nlines, \"\"quoted\"\"\",\"10\"\n\"Bad revenue\",\"ten\"",
				Files.readString(dir.resolve("acc_0_input.csv")));
		c.stopSendRecord();
		// After stopSendRecord the controller maps three record ids to record numbers.
		assertEquals(3, c.getRecordIdToNumber().size());

		RecordStateAndStatus first = await(c, 0);
		assertEquals(RecordStatus.SUCCESS, first.status());
		assertTrue(first.jobRecordState().getRecordResponse(0).getSalesForceId().startsWith("001"));
		assertEquals("true", first.jobRecordState().getRecordResponse(0).getMessage());
		RecordStateAndStatus bad = await(c, 1);
		assertEquals(RecordStatus.ERROR, bad.status());
		// The text ten in AnnualRevenue is rejected, and its message starts with the error code.
		assertTrue(bad.jobRecordState().getRecordResponse(1).getMessage().startsWith("INVALID_TYPE_ON_FIELD_IN_RECORD:"));
		assertEquals(RecordStatus.SUCCESS, await(c, 2).status());
		assertEquals(2, c.getJobsIds().size());
		// Job 0 has a fail file because record 1 failed, and job 1 has a success file.
		assertTrue(Files.exists(dir.resolve("acc_0_fail.csv")) && Files.exists(dir.resolve("acc_1_success.csv")));

		c.close(true);
		// close(true) removes every file with the acc prefix.
		assertFalse(Files.list(dir).anyMatch(f -> f.getFileName().toString().startsWith("acc")));
	}

	@Test
	void updateMatchesResultsByIdAndQueuedJobsAreSkippedPastTheTolerance() throws Exception {
		String id = sf.stub().store().create("Account", Map.of("Name", "Before")).id;
		// A job size of 1 gives each record its own job; with maxConcurrent 1 and tolerance 0, the
		// first error stops the rest.
		RecordControllerV2 c = controller(OperationEnum.UPDATE, List.of("Id", "Name"), 1, 1, 0);
		c.newRecord(0, Arrays.asList("001000000000999AAA", "Unknown id"));
		c.newRecord(1, Arrays.asList(id, "After"));
		c.stopSendRecord();

		RecordStateAndStatus unknown = await(c, 0);
		assertEquals(RecordStatus.ERROR, unknown.status());
		// The response for an update carries the id that was sent, even for a record that was not
		// found.
		assertEquals("001000000000999AAA", unknown.jobRecordState().getRecordResponse(0).getSalesForceId());
		// one error is past a tolerance of 0: the queued second job is never sent
		assertEquals(RecordStatus.SKIPPED, await(c, 1).status());
		assertEquals(1, c.getJobsIds().size());
		// The stored record keeps its old name, so the second job's change was never applied.
		assertEquals("Before", sf.stub().store().retrieve("Account", id, List.of("Name")).get("Name"));
		c.close(false);
		// close(false) keeps the job files, unlike close(true) in the insert test.
		assertTrue(Files.exists(dir.resolve("acc_0_fail.csv")));
	}
}
