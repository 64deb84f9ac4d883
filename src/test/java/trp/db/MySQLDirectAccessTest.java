/*
 * Integration tests for MySQLDirectAccess against a live MySQL-protocol server whose host comes
 * from the trp.db.host system property. Each test starts from emptied tables, writes through the
 * DAO, and then reads the tables back with raw JDBC through sql and words, so the checks do not
 * rely on the DAO's own readers. The expected contract is as follows. Each n-gram row is its words
 * plus a count, and a count of -1 marks a row still pending. Inserts skip nulls and repeats and
 * store -1. A malformed line fails its whole batch with nothing written.
 */
package trp.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import trp.util.UtilTest;

/** Runs against the MariaDB server that bin/start-db starts. */
class MySQLDirectAccessTest {

	/**
	 * JUnit 5 creates a new test instance for each test method by default, so each test gets its
	 * own DAO.
	 */
	private final MySQLDirectAccess dao = new MySQLDirectAccess();

	/**
	 * Runs the statements in order on one new connection to the perigrams database. Each result
	 * row is flattened to a single string, and the rows of all queries are gathered into one list,
	 * which is empty when no statement returns rows.
	 */
	static List<String> sql(String... statements) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection c = DriverManager.getConnection(
				"jdbc:mysql://" + System.getProperty("trp.db.host") + ":3306/perigrams?user=web&password=PASSWORD");
				Statement st = c.createStatement()) {
			for (String s : statements) {
				// execute returns false when a statement gives an update count rather than a
				// result set, so deletes and inserts run but are not read.
				if (!st.execute(s))
					continue;
				ResultSet rs = st.getResultSet();
				while (rs.next()) {
					String row = rs.getString(1);
					// JDBC columns are 1-based, so this appends every column after the first with
					// a space; a row (7, 12) becomes "7 12".
					for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++)
						row += " " + rs.getString(i);
					rows.add(row);
				}
			}
		}
		return rows;
	}

	/**
	 * For a table whose name ends in "3grams", word3 is added. A trigram row then reads "the cat
	 * sat -1" and a bigram row reads "the cat -1", in id order, which is insertion order here.
	 */
	static List<String> words(String table) throws Exception {
		String word3 = table.endsWith("3grams") ? "word3, " : "";
		return sql("select concat_ws(' ', word1, word2, " + word3 + "count) from " + table + " order by id");
	}

	/**
	 * Clears the n-gram, text and link tables in both databases, so the row counts, id order and
	 * link rows in each test depend only on that test.
	 */
	@BeforeEach
	void emptyTables() throws Exception {
		sql("delete from ngrams.2grams", "delete from ngrams.3grams", "delete from perigrams.3grams",
				"delete from perigrams.texts", "delete from ngrams.texts_2grams", "delete from perigrams.texts_3grams");
	}

	@Test
	void insertBigramsSkipsRepeatsAndNulls() throws Exception {
		// Of the four lines, the null is skipped and the repeated "the cat" is not counted, which
		// gives 2. The explicit -1 on "a dog" is kept. An empty batch returns 0.
		assertEquals(2, dao.insertBigrams(new String[] { "the cat", null, "a dog -1", "the cat" }, true));
		assertEquals(List.of("the cat -1", "a dog -1"), words(MySQLDirectAccess.BIGRAMS));
		assertEquals(0, dao.insertBigrams(new String[0], true));
	}

	@Test
	void insertBigramInBothForms() throws Exception {
		dao.insertBigram("the", "cat");
		dao.insertBigram("a", "dog", 7);
		// The two-argument form stores -1; the three-argument form stores the given count.
		assertEquals(List.of("the cat -1", "a dog 7"), words(MySQLDirectAccess.BIGRAMS));
	}

	@Test
	void insertTrigramsAndPerigramsReturnTheRowsInserted() throws Exception {
		String[] seqs = { "the cat sat", "a dog ran -1", "the cat sat" };
		assertEquals(2, dao.insertTrigrams(seqs, true));
		assertEquals(2, dao.insertPerigrams(seqs, true));
		assertEquals(List.of("the cat sat -1", "a dog ran -1"), words(MySQLDirectAccess.TRIGRAMS));
		assertEquals(List.of("the cat sat -1", "a dog ran -1"), words(MySQLDirectAccess.PERIGRAMS));
	}

	@Test
	void getPendingRowsGivesOnlyNegativeCounts() throws Exception {
		// Three pending trigrams are inserted and one is given count 3, which leaves two pending.
		dao.insertTrigrams(new String[] { "a b c", "d e f", "g h i" }, true);
		dao.updateTrigrams(new String[] { "g h i 3" });
		String[] rows = dao.getPendingRows(MySQLDirectAccess.TRIGRAMS, 5);
		Arrays.sort(rows);
		// Pending rows come back as the words with a trailing space and no count. They are sorted
		// first because their order is not asserted.
		assertArrayEquals(new String[] { "a b c ", "d e f " }, rows);
		// maxRows caps the result: one row even though two are pending.
		assertEquals(1, dao.getPendingRows(MySQLDirectAccess.TRIGRAMS, 1).length);
	}

	@Test
	void updateTrigramsAndPerigramsSetCounts() throws Exception {
		String[] seqs = { "a b c", "d e f" };
		dao.insertTrigrams(seqs, false);
		dao.insertPerigrams(seqs, false);
		// A count of 0 is stored as given and counts toward the 2 updated rows.
		assertEquals(2, dao.updateTrigrams(new String[] { "a b c 4", "d e f 0" }));
		assertEquals(1, dao.updatePerigrams(new String[] { "d e f 9" }));
		assertEquals(List.of("a b c 4", "d e f 0"), words(MySQLDirectAccess.TRIGRAMS));
		// The perigram rows are untouched by updateTrigrams, so "a b c" keeps -1.
		assertEquals(List.of("a b c -1", "d e f 9"), words(MySQLDirectAccess.PERIGRAMS));
	}

	@Test
	void getPercentCompleteCountsProcessedRows() throws Exception {
		dao.insertTrigrams(new String[] { "a b c" }, false);
		// With its only row still pending, the expected result is -1, not 0.
		assertEquals(-1f, dao.getPercentComplete(MySQLDirectAccess.TRIGRAMS));
		dao.insertTrigrams(new String[] { "d e f", "g h i", "j k l" }, false);
		dao.updateTrigrams(new String[] { "a b c 2" });
		// One of four rows processed gives 1/4 × 100 = 25.
		assertEquals(25f, dao.getPercentComplete(MySQLDirectAccess.TRIGRAMS));
	}

	@Test
	void linkBigramsAndPerigramsToText() throws Exception {
		sql("insert into perigrams.texts (title, author) values ('Moby Dick', 'Melville')");
		// The text's generated id is read back so that the expected link rows can be built from
		// it.
		String id = sql("select id from perigrams.texts").get(0);
		dao.insertBigrams(new String[] { "the whale", "a ship" }, true);
		dao.insertPerigrams(new String[] { "the white whale" }, true);
		// Taken before the link calls and compared at the end, to check that they leave no extra
		// server connections open. The sql helper's own connection is present in both readings.
		List<String> connections = sql("show global status like 'Threads_connected'");

		assertEquals(2, dao.linkBigrams("Moby Dick", new String[] { "the whale", "a ship" }));
		assertEquals(1, dao.linkPerigrams("Moby Dick", new String[] { "the white whale" }));
		// "select <id>, id" yields "textId ngramId" strings, the same shape as the link table's
		// rows, so a whole table can be compared in one assertion.
		assertEquals(sql("select " + id + ", id from ngrams.2grams order by id"),
				sql("select * from ngrams.texts_2grams order by ngram_id"));
		assertEquals(sql("select " + id + ", id from perigrams.3grams"), sql("select * from perigrams.texts_3grams"));

		// A title with no text row links nothing and returns 0.
		assertEquals(0, dao.linkBigrams("Unknown", new String[] { "the whale" }));
		assertEquals(0, dao.linkPerigrams("Unknown", new String[] { "the white whale" }));
		assertEquals(connections, sql("show global status like 'Threads_connected'"));
	}

	@Test
	void mainPrintsPercentOfTrigrams() throws Exception {
		dao.insertTrigrams(new String[] { "a b c", "d e f" }, false);
		dao.updateTrigrams(new String[] { "a b c 1" });
		String[] out = UtilTest.printed(() -> MySQLDirectAccess.main(new String[0]));
		// Only the second printed line is checked: 1 of 2 trigrams processed prints 50.0.
		assertEquals("50.0", out[1]);
	}

	@Test
	void badLineWritesNothingOfItsBatch() throws Exception {
		dao.insertTrigrams(new String[] { "a b c" }, false);
		// "a b" is too short for a trigram update, and the line before it, though valid, must not
		// be applied either, since "a b c" is later still -1.
		assertThrows(RuntimeException.class, () -> dao.updateTrigrams(new String[] { "a b c 5", "a b" }));
		// A non-numeric count surfaces as NumberFormatException itself.
		assertThrows(NumberFormatException.class, () -> dao.updatePerigrams(new String[] { "a b c x" }));
		assertThrows(RuntimeException.class, () -> dao.insertTrigrams(new String[] { "d e f", "g h" }, false));
		assertThrows(RuntimeException.class, () -> dao.insertBigrams(new String[] { "d e", "f" }, false));
		assertEquals(List.of("a b c -1"), words(MySQLDirectAccess.TRIGRAMS));
		assertTrue(words(MySQLDirectAccess.BIGRAMS).isEmpty());
	}

	@Test
	void insertRefusesCountOtherThanMinusOne() throws Exception {
		// An explicit count on insert is accepted only when it is -1; 5 and 0 are rejected, and no
		// row is written.
		assertThrows(RuntimeException.class, () -> dao.insertBigrams(new String[] { "a b 5" }, false));
		assertThrows(RuntimeException.class, () -> dao.insertPerigrams(new String[] { "a b c 0" }, false));
		assertTrue(words(MySQLDirectAccess.BIGRAMS).isEmpty());
		assertTrue(words(MySQLDirectAccess.PERIGRAMS).isEmpty());
	}

}
