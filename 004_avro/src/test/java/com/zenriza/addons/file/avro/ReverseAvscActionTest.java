/*
 * Runs ReverseAvscAction the way the designer does and compares the printed tree under the root
 * with TREE, reading the schema from a URL as schema text (AVSC) or as an Avro container file
 * (AVRO). PERSON uses every Avro kind: primitives, a nested record, an enum, a fixed, an array, a
 * map, a union and a second use of Address by name. The merge tests reverse twice into one root
 * with ids printed and check which nodes keep their ids. The remaining tests read the cause
 * message of the ExecuteException raised for blank URLs, an unknown mode and a bare path.
 */
package com.zenriza.addons.file.avro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.torrimex.md.Attribute;
import com.torrimex.md.MdNode;
import com.torrimex.md.custom.exception.ExecuteException;
import com.torrimex.md.runner.DesignerRunner;

class ReverseAvscActionTest {

	/**
	 * home refers to Address by its name, so Address is defined once and referenced twice. The
	 * union of null and string for nick yields one nick node per branch.
	 */
	static final String PERSON = """
			{"type":"record","name":"Person","namespace":"ex","fields":[
			 {"name":"name","type":"string"}, {"name":"age","type":"int"},
			 {"name":"address","type":{"type":"record","name":"Address","fields":[{"name":"zip","type":"int"}]}},
			 {"name":"color","type":{"type":"enum","name":"Color","symbols":["RED","GREEN"]}},
			 {"name":"hash","type":{"type":"fixed","name":"MD5","size":16}},
			 {"name":"tags","type":{"type":"array","items":"string"}},
			 {"name":"scores","type":{"type":"map","values":"long"}},
			 {"name":"nick","type":["null","string"]}, {"name":"home","type":"Address"}]}""";

	/**
	 * Indentation shows nesting, "->" shows a reference target and "=" a plain value. Named types
	 * follow the index in order of first use: Person, then Address, Color and MD5 as Person's
	 * fields reach them.
	 */
	static final String TREE = """
			  index ex.Person  type -> record ex.Person
			  record ex.Person
			    primitiveRef name  typeRef -> primitiveType string
			    primitiveRef age  typeRef -> primitiveType int
			    complexTypeRef address  typeRef -> record ex.Address
			    complexTypeRef color  typeRef -> enum ex.Color
			    complexTypeRef hash  typeRef -> fixed ex.MD5
			    array tags
			      primitiveRef items  typeRef -> primitiveType string
			    map scores
			      primitiveRef values  typeRef -> primitiveType long
			    primitiveRef nick  typeRef -> primitiveType null
			    primitiveRef nick  typeRef -> primitiveType string
			    complexTypeRef home  typeRef -> record ex.Address
			  record ex.Address
			    primitiveRef zip  typeRef -> primitiveType int
			  enum ex.Color  symbols=RED,GREEN
			  fixed ex.MD5  size=16
			""";

	@TempDir
	Path dir;

	/**
	 * The action takes a URL, so the file is written to the temporary directory and its file: URI
	 * is returned.
	 */
	private String url(String name, String text) throws Exception {
		return Files.writeString(dir.resolve(name), text).toUri().toString();
	}

	/** Runs the action as the designer runner does; returns the tree below the root line. */
	private static String reverse(MdNode root, String mode, String url, boolean ids) throws ExecuteException {
		DesignerRunner.run(new ReverseAvscAction(), root, mode, url);
		String tree = DesignerRunner.tree(root, ids);
		// Drops the first line, the root itself, so that the result can be compared with TREE.
		return tree.substring(tree.indexOf('\n') + 1);
	}

	private static String fails(String mode, String url) {
		MdNode root = new MdNode("designer.file", "reverse");
		// The action reports failures wrapped in ExecuteException, so the message is taken from
		// the cause.
		return assertThrows(ExecuteException.class, () -> reverse(root, mode, url, false)).getCause().getMessage();
	}

	@Test
	void avscUrlGivesTree() throws Exception {
		assertEquals(TREE, reverse(new MdNode("designer.file", "reverse"), "AVSC", url("p.avsc", PERSON), false));
	}

	@Test
	void avroContainerFileGivesTreeOfItsSchema() throws Exception {
		Schema schema = new Schema.Parser().parse(PERSON);
		File file = dir.resolve("p.avro").toFile();
		// A container file with no records yet: its header still holds the schema.
		try (DataFileWriter<GenericRecord> writer = new DataFileWriter<>(new GenericDatumWriter<GenericRecord>(schema))) {
			// The file is closed without any records appended.
			writer.create(schema, file);
		}
		assertEquals(TREE, reverse(new MdNode("designer.file", "reverse"), "AVRO", file.toURI().toString(), false));
	}

	@Test
	void changedSchemaMergesIntoSameRoot() throws Exception {
		MdNode root = new MdNode("designer.file", "reverse");
		// With ids shown, each line carries a "#n…" id that the assertions below extract.
		String before = reverse(root, "AVSC", url("p.avsc", PERSON), true);
		// The age field of type int is swapped for an email field of type string at the same
		// position.
		String changed = PERSON.replace("{\"name\":\"age\",\"type\":\"int\"}", "{\"name\":\"email\",\"type\":\"string\"}");
		String after = reverse(root, "AVSC", url("p2.avsc", changed), true);

		String ageLine = before.lines().filter(l -> l.contains(" age #")).findFirst().get();
		String emailLine = after.lines().filter(l -> l.contains(" email #")).findFirst().get();
		String emailId = emailLine.substring(emailLine.indexOf('#'), emailLine.indexOf(' ', emailLine.indexOf('#')));
		assertFalse(before.contains(emailId + " "));
		// email's id did not occur in the first tree, and replacing only the age line gives the
		// second tree, so every other node keeps its id.
		assertEquals(before.replace(ageLine, emailLine), after);
	}

	@Test
	void changedFieldTakesNoNodeOfRemovedField() throws Exception {
		MdNode root = new MdNode("designer.file", "reverse");
		// The two placeholders take the type of id and an optional extra field.
		String schema = "{\"type\":\"record\",\"name\":\"R\",\"fields\":[{\"name\":\"id\",\"type\":\"%s\"}%s]}";
		String note = ",{\"name\":\"note\",\"type\":[\"null\",\"string\"]}";
		String before = reverse(root, "AVSC", url("a.avsc", schema.formatted("long", note)), true);
		String after = reverse(root, "AVSC", url("b.avsc", schema.formatted("string", "")), true);
		assertFalse(after.contains("note"));
		// The regex picks out the id of the id node; the trailing space keeps, say, #n1 from
		// matching inside #n12. The changed id node must not reuse any id from the first tree,
		// including that of the removed note's string branch.
		assertFalse(before.contains(after.replaceAll("(?s).*primitiveRef id (#n\\d+) .*", "$1 ")));
	}

	@Test
	void unresolvedReferenceInExistingTreeIsSkipped() throws Exception {
		// The node's def type is the code without its last segment, and the attribute holds
		// "ex.Gone" as plain text, a name absent from PERSON.
		for (String code : new String[] { "com.torrimex.avro.index.type", "com.torrimex.avro.record.typeReference" }) {
			MdNode root = new MdNode("designer.file", "reverse");
			root.addNode(new MdNode(code.substring(0, code.lastIndexOf('.')), "old")).addAttribute(new Attribute(code, "ex.Gone"));
			// Only the start is compared, since the old node may remain after the reversed tree.
			assertTrue(reverse(root, "AVSC", url("p.avsc", PERSON), false).startsWith(TREE), code);
		}
	}

	@Test
	void emptyOrBlankUrlGivesMessageOfItsMode() {
		// For both null and whitespace, including a tab, each mode gives its own message.
		assertEquals("Please give path to an avro schema (*.AVSC)", fails("AVSC", null));
		assertEquals("Please give path to an avro schema (*.AVSC)", fails("AVSC", " "));
		assertEquals(Messages.ReverseAvscAction_0, fails("AVRO", ""));
		assertEquals(Messages.ReverseAvscAction_0, fails("AVRO", " \t"));
	}

	@Test
	void unknownModeGivesMessage10() {
		assertEquals(Messages.ReverseAvscAction_10, fails("JSON", "file:/tmp/p.avsc"));
	}

	@Test
	void barePathFailsAsExecuteException() throws Exception {
		MdNode root = new MdNode("designer.file", "reverse");
		// A plain path rather than a URI fails even though the file exists, with
		// MalformedURLException as the cause.
		String path = dir.resolve("p.avsc").toString();
		Files.writeString(dir.resolve("p.avsc"), PERSON);
		ExecuteException e = assertThrows(ExecuteException.class, () -> reverse(root, "AVSC", path, false));
		assertInstanceOf(MalformedURLException.class, e.getCause());
	}
}
