/*
 * Checks AttachmentMover against a real database, with attachment files kept in a JUnit temporary
 * folder. Before each test, setUp clears six tables and writes an attachment properties file that
 * points ATTACHMENT_ROOT at the temporary folder. Each test then inserts rows, writes a file under
 * a business object id, calls one move method and checks that the file now sits under the document
 * header's id.
 */
package co.pelvizo.stevens.attachment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Collections;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AttachmentMoverTest {
	private static final String SECURITY_FILE = "stubs/security.properties";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Connection conn;
	private AttachmentMover mover;

	@Before
	public void setUp() throws Exception {
		Properties security = new Properties();
		try (FileInputStream in = new FileInputStream(SECURITY_FILE)) {
			security.load(in);
		}
		conn = DriverManager.getConnection(security.getProperty("kfs.datasource.url"),
				security.getProperty("kfs.datasource.username"), security.getProperty("kfs.datasource.password"));
		// Clearing these tables gives each test empty tables, so rows left by an earlier test
		// cannot affect which attachments get moved.
		for (String table : new String[] {"krns_nte_t", "krns_doc_hdr_t", "krns_att_t", "ap_pmt_rqst_t", "pur_reqs_t", "pur_po_t"}) {
			conn.createStatement().execute("delete from " + table);
		}
		File properties = folder.newFile("attachment.properties");
		try (FileWriter writer = new FileWriter(properties)) {
			writer.write(AttachmentMover.ATTACHMENT_ROOT + "=" + folder.getRoot().getPath());
		}
		mover = new AttachmentMover(SECURITY_FILE, properties.getPath());
	}

	@After
	public void tearDown() throws Exception {
		conn.close();
	}

	private void insert(String table, Object... values) throws Exception {
		// One placeholder is made per value, so three values give "?, ?, ?". Callers must pass
		// exactly the table's columns, in column order.
		String marks = String.join(", ", Collections.nCopies(values.length, "?"));
		try (PreparedStatement stmt = conn.prepareStatement("insert into " + table + " values (" + marks + ")")) {
			for (int i = 0; i < values.length; i++) {
				stmt.setObject(i + 1, values[i]);
			}
			stmt.executeUpdate();
		}
	}

	/** Adds a document header and a note with one attachment on it. */
	private void note(int noteId, String headerObj, String docNumber, String att) throws Exception {
		insert("krns_doc_hdr_t", headerObj, docNumber);
		insert("krns_nte_t", noteId, headerObj);
		insert("krns_att_t", noteId, att);
	}

	/** The attachment's file at the sharded path of an object id. */
	private Path file(String obj, String att) {
		Path dir = folder.getRoot().toPath();
		// Each of the first six characters becomes one directory level, so "PREQBO-1" with "att-1"
		// maps to P/R/E/Q/B/O/PREQBO-1/att-1. An id shorter than six characters makes substring
		// throw.
		for (char c : obj.substring(0, 6).toCharArray()) {
			dir = dir.resolve(String.valueOf(c));
		}
		return dir.resolve(obj).resolve(att);
	}

	private void write(String obj, String att) throws Exception {
		Path path = file(obj, att);
		Files.createDirectories(path.getParent());
		// The file's content is the attachment name, so assertMoved can check that the right bytes
		// arrived.
		Files.write(path, att.getBytes("UTF-8"));
	}

	private void assertMoved(String fromObj, String toObj, String att) throws Exception {
		assertEquals(att, new String(Files.readAllBytes(file(toObj, att)), "UTF-8"));
		// The source must be gone, which shows the file was moved and not copied.
		assertFalse(Files.exists(file(fromObj, att)));
	}

	@Test
	public void movePreqMovesPresentFileAndSkipsMissingOne() throws Exception {
		insert("ap_pmt_rqst_t", "PREQBO-1", "101");
		note(1, "PREQHD-1", "101", "att-1");
		write("PREQBO-1", "att-1");
		insert("ap_pmt_rqst_t", "PREQBO-2", "102");
		note(2, "PREQHD-2", "102", "att-2");

		mover.movePreq();

		assertMoved("PREQBO-1", "PREQHD-1", "att-1");
		// PREQBO-2 never had a file, so the absent target directory shows it was skipped without
		// creating a directory.
		assertFalse(Files.exists(file("PREQHD-2", "att-2").getParent()));
	}

	@Test
	public void moveReqsMovesFile() throws Exception {
		insert("pur_reqs_t", "REQSBO-1", "201");
		note(1, "REQSHD-1", "201", "att-1");
		write("REQSBO-1", "att-1");

		mover.moveReqs();

		assertMoved("REQSBO-1", "REQSHD-1", "att-1");
	}

	@Test
	public void movePOsMovesEveryVersionIntoNumericallyFirstVersionHeader() throws Exception {
		// Both rows share 7 in the third column. Compared as text, "10" sorts before "9", but the
		// expected target is the header of "9", so the versions must be ordered numerically.
		insert("pur_po_t", "POBO-09", "9", 7);
		insert("pur_po_t", "POBO-10", "10", 7);
		note(1, "POHD-09", "9", "att-1");
		insert("krns_doc_hdr_t", "POHD-10", "10");
		write("POBO-10", "att-1");

		mover.movePOs();

		assertMoved("POBO-10", "POHD-09", "att-1");
	}
}
