/*
 * Stores n-gram word sequences and their counts in a MySQL database over JDBC, reads back rows
 * that are still pending, and links stored n-grams to a named text. Each operation opens a new
 * connection with open(), keeps the connection, statements and result set in instance fields, and
 * releases them through close() in a finally block, so one instance must not run two operations at
 * the same time. The public insert and link methods split their input into chunks of up to
 * BATCH_SIZE non-null strings. Each chunk goes to a private batch method that splits every line on
 * whitespace, adds one parameter set per line to a batched prepared statement, and runs it. A
 * count of -1 marks a row as not yet processed, and getPendingRows and getPercentComplete both
 * rely on that.
 */
package trp.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import rita.RiTa;

/**
 * Provides direct access through jdbc to MySQL Database
 */
public class MySQLDirectAccess implements MySQLAccess {

	/**
	 * Default schema in the connection URL; table names elsewhere are schema-qualified, so
	 * statements can reach both the ngrams and perigrams schemas.
	 */
	private static final String DATABASE = "perigrams";
	/**
	 * Largest number of non-null sequences per chunk in the chunking methods; each chunk opens and
	 * closes its own connection.
	 */
	private static final int BATCH_SIZE = 10000;
	public static final String BIGRAMS = "ngrams.2grams";

	/**
	 * These table names are not final, so callers may point trigram and perigram work at other
	 * tables; SQL that uses them is built from the current value on each call.
	 */
	public static String TRIGRAMS = "ngrams.3grams";
	public static String PERIGRAMS = "perigrams.3grams";

	/**
	 * Link tables that pair a text id with the ids of n-grams found in that text.
	 */
	public static String PERIGRAMS_LINK = "perigrams.texts_3grams";
	public static String TRIGRAMS_LINK = "ngrams.texts_3grams";

	public static final String BIGRAMS_LINK = "ngrams.texts_2grams";

	/**
	 * Read from the system property trp.db.host once, when the class loads, with a fallback;
	 * changing the property later has no effect.
	 */
	private static String DB_HOST = System.getProperty("trp.db.host", "db.example");

	/**
	 * Shared JDBC resources. Every operation overwrites them and close() releases whichever are
	 * non-null, so overlapping calls on one instance would close each other's resources.
	 */
	private ResultSet rs;
	private Statement stmt;
	private Connection connect;
	private PreparedStatement pstmt;
	/**
	 * Credentials and port are put into the JDBC URL that open() builds.
	 */
	private static final String DB_PASS = "PASSWORD";
	private static final String DB_USER = "web";
	private static final int DB_PORT = 3306;

	/** 
	 *@return percent of num processed
	 **/
	@Override
	public float getPercentComplete(String tableOrView) {
		// Result is processed rows as a percentage of all rows, or -1 on any failure. Example: 200
		// rows in total and 50 with count > -1 gives (50 / 200) * 100 = 25.0.
		try {
			float p1 = 0f, p2 = 0f;
			try {
				connect = open();
				stmt = connect.createStatement();

				// first get total
				String query = "select count(id) FROM " + tableOrView;
				// The same query text is reused later with a where clause added, so the second
				// count covers only rows whose count is -1 or above.
				rs = stmt.executeQuery(query);
				if (rs.next())
					p1 = rs.getInt(1);

				// Prevents division by zero on an empty table; a table with exactly one row also
				// yields -1.
				if (p1 <= 1f)
					return -1.0f;

				// then get those processed
				query += " where count > -1";
				rs = stmt.executeQuery(query);
				if (rs.next())
					p2 = rs.getInt(1);
			} catch (Exception e) {
				// Rethrown so the finally block still closes the connection; the outer catch then
				// prints the error and the method returns -1.
				throw (e);
			} finally {
				close();
			}

			// p1 and p2 are floats, so this is not integer division.
			return (p2 / p1) * 100f;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1f;
	}

	/** 
	 *@return one or more rows of pending data 
	 */
	@Override
	public String[] getPendingRows(String tableOrView, int maxRows) throws Exception {

		// Selects word1 through word3, building "select word1, word2, word3 FROM <table> WHERE
		// count < 0 ORDER BY RAND() LIMIT <maxRows>".
		int nFactor = 3;
		Set<String> tmp = new HashSet<String>();

		try {
			connect = open();
			stmt = connect.createStatement();
			String query = "select ";
			for (int i = 0; i < nFactor; i++) {
				query += "word" + (i + 1);
				if (i < nFactor - 1)
					query += ", ";
			}

			// Ordering by RAND() returns a random sample of at most maxRows unprocessed rows
			// instead of always the same ones.
			query += " FROM " + tableOrView + " WHERE count < 0 ORDER BY RAND() LIMIT " + maxRows;

			rs = stmt.executeQuery(query);
			while (rs.next()) {
				// Each row becomes its words, each followed by one space, such as "the cat sat ";
				// a SQL NULL column appears as the text "null".
				String sequence = "";
				for (int i = 0; i < nFactor; i++) { // TODO: assumes trigrams
					sequence += (rs.getString(i + 1) + ' ');
				}
				// The HashSet drops duplicate sequences and does not keep the random order, so the
				// array may hold fewer than maxRows entries.
				tmp.add(sequence);
			}

		} catch (Exception e) {
			throw (e);
		} finally {
			close();
		}

		return tmp.toArray(new String[tmp.size()]);
	}

	/**
	 * Updates the counts of a batch of bigram lines ("word1 word2 count") directly in the db
	 * 
	 * @return Total batch updates 
	 */
	private int updateBigrams(String[] bigramLines) throws Exception {

		// When testOnly is true, lines are only checked for duplicates and printed, and no
		// connection is opened.
		boolean testOnly = false;
		int total = 0;
		Set<String> chk = new HashSet<String>();
		String word1 = null, word2 = null;

		try {
			if (!testOnly) {

				connect = open();
				// Autocommit is off, so every update in the batch becomes visible together at
				// commit().
				connect.setAutoCommit(false);
				pstmt = connect.prepareStatement("update ngrams.2grams set count=? where word1=? and word2=?");
			}

			for (int i = 0; i < bigramLines.length; i++) {

				// Each line must split into exactly three tokens. For example, "the cat 12" sets
				// count 12 on the row where word1 is 'the' and word2 is 'cat'. Any other shape
				// throws before executeBatch, so nothing is committed.
				String[] s = bigramLines[i].trim().split("\\s+");
				if (s == null || s.length != 3) {
					throw new RuntimeException("bad bigram line: '" + bigramLines[i] + "'");
				}
				word1 = s[0].trim();
				word2 = s[1].trim();
				// A count that is not an integer throws NumberFormatException, which aborts the
				// whole batch in the same way.
				int count = Integer.parseInt(s[2].trim());

				if (testOnly) {
					String row = word1 + "-" + word2 + "=" + count;
					if (chk.contains(row)) {
						throw new RuntimeException("Duplicate entry: " + row);
					}
					chk.add(row);
					System.out.println(row);

				} else {
					pstmt.setInt(1, count);
					pstmt.setString(2, word1);
					pstmt.setString(3, word2);
					pstmt.addBatch();
				}
			}

			// In test mode the total is just the number of lines; otherwise the driver's update
			// counts for each statement replace it.
			int[] updates = new int[] { bigramLines.length };
			if (!testOnly) {
				updates = pstmt.executeBatch();
				connect.commit();
			}
			// Sums the rows affected by each update; a line that matches no row adds 0.
			for (int i = 0; i < updates.length; i++) {
				total += updates[i];
			}
		} catch (Exception e) {
			throw (e);
		} finally {
			close();
		}

		return total;
	}

	/**
	 * Updates batch of trigram sequences directly to db
	 * 
	 * @return Total batch updates 
	 */
	@Override
	public int updateTrigrams(String[] trigramSeqs) throws Exception {

		int total = 0;
		boolean testOnly = false;
		Set<String> chk = new HashSet<String>();
		String word1 = null, word2 = null, word3 = null;

		// Built at call time from TRIGRAMS, so a reassigned table name takes effect on the next
		// call.
		String sql = "update " + TRIGRAMS + " set count=? where word1 = ? and word2 = ? and word3 = ?";

		try {
			if (!testOnly) {

				connect = open();
				connect.setAutoCommit(false);
				pstmt = connect.prepareStatement(sql);
			}

			for (int i = 0; i < trigramSeqs.length; i++) {

				// Lines have four tokens, "word1 word2 word3 count", for example "the cat sat 7".
				String[] s = trigramSeqs[i].trim().split("\\s+");
				if (s == null || s.length != 4) {
					throw new RuntimeException("bad bigram line: '" + trigramSeqs[i] + "' split=" + RiTa.asList(s));
				}
				word1 = s[0].trim();
				word2 = s[1].trim();
				word3 = s[2].trim();
				int count = Integer.parseInt(s[3].trim());

				if (testOnly) {
					String row = word1 + "-" + word2 + "-" + word3 + "=" + count;
					if (chk.contains(row)) {
						throw new RuntimeException("Duplicate entry: " + row);
					}
					chk.add(row);
					System.out.println(row);

				} else {
					pstmt.setInt(1, count);
					pstmt.setString(2, word1);
					pstmt.setString(3, word2);
					pstmt.setString(4, word3);
					pstmt.addBatch();

				}
			}

			int[] updates = new int[] {trigramSeqs.length };
			if (!testOnly) {
				updates = pstmt.executeBatch();
				connect.commit();
			}
			for (int i = 0; i < updates.length; i++) {
				total += updates[i];
			}
		} catch (Exception e) {
			throw (e);
		} finally {
			close();
		}

		return total;
	}

	/**
	 * Updates batch of perigram sequences directly to db
	 * 
	 * @return Total batch updates 
	 */

	public int updatePerigrams(String[] perigramSeqs) throws Exception {

		int total = 0;
		boolean testOnly = false;
		Set<String> chk = new HashSet<String>();
		String word1 = null, word2 = null, word3 = null;

		// Same flow as updateTrigrams, but aimed at the PERIGRAMS table.
		String sql = "update " + PERIGRAMS + " set count=? where word1 = ? and word2 = ? and word3 = ?";

		try {
			if (!testOnly) {

				connect = open();
				connect.setAutoCommit(false);
				pstmt = connect.prepareStatement(sql);
			}

			for (int i = 0; i < perigramSeqs.length; i++) {

				String[] s = perigramSeqs[i].trim().split("\\s+");
				if (s == null || s.length != 4) {
					throw new RuntimeException("bad bigram line: '" + perigramSeqs[i] + "' split=" + RiTa.asList(s));
				}
				word1 = s[0].trim();
				word2 = s[1].trim();
				word3 = s[2].trim();
				int count = Integer.parseInt(s[3].trim());

				if (testOnly) {
					String row = word1 + "-" + word2 + "-" + word3 + "=" + count;
					if (chk.contains(row)) {
						throw new RuntimeException("Duplicate entry: " + row);
					}
					chk.add(row);
					System.out.println(row);

				} else {
					pstmt.setInt(1, count);
					pstmt.setString(2, word1);
					pstmt.setString(3, word2);
					pstmt.setString(4, word3);
					pstmt.addBatch();

				}
			}

			int[] updates = new int[] { perigramSeqs.length };
			if (!testOnly) {
				updates = pstmt.executeBatch();
				connect.commit();
			}
			for (int i = 0; i < updates.length; i++) {
				total += updates[i];
			}
		} catch (Exception e) {
			throw (e);
		} finally {
			close();
		}

		return total;
	}

	/**
	 * Sets counts in ngrams.1grams from lines of the form "word count", commits them as one
	 * transaction, and returns the summed update counts.
	 */
	private int updateUnigrams(String[] unigramSeqs) throws Exception {

		int total = 0;
		boolean testOnly = false;
		Set<String> chk = new HashSet<String>();
		String word1 = null;

		try {
			if (!testOnly) {

				connect = open();
				connect.setAutoCommit(false);
				pstmt = connect.prepareStatement("update ngrams.1grams set count=? where word1=?");
			}

			for (int i = 0; i < unigramSeqs.length; i++) {

				String[] s = unigramSeqs[i].trim().split("\\s+");
				if (s == null || s.length != 2) {
					throw new RuntimeException("bad bigram line: '" + unigramSeqs[i] + "'");
				}
				word1 = s[0].trim();
				int count = Integer.parseInt(s[1].trim());

				if (testOnly) {
					String row = word1 + "=" + count;
					if (chk.contains(row)) {
						throw new RuntimeException("Duplicate entry: " + row);
					}
					chk.add(row);
					System.out.println(row);

				} else {
					pstmt.setInt(1, count);
					pstmt.setString(2, word1);
					pstmt.addBatch();
				}
			}

			int[] updates = new int[] { unigramSeqs.length };
			if (!testOnly) {
				updates = pstmt.executeBatch();
				connect.commit();
			}
			for (int i = 0; i < updates.length; i++) {
				total += updates[i];
			}
		} catch (Exception e) {
			throw (e);
		} finally {
			close();
		}

		return total;
	}

	/**
	 * Adds each word as a new ngrams.1grams row with count -1, all in one transaction; returns the
	 * summed insert counts.
	 */
	private int insertUnigrams(String[] words) throws Exception {

		boolean testOnly = false;
		int total = 0;
		Set<String> chk = new HashSet<String>();
		String word1 = null;

		try {
			if (!testOnly) {

				connect = open();
				connect.setAutoCommit(false);
				// Positional values: the auto id (default), the word, the count, a null column,
				// then 1, so this depends on the table's column order.
				pstmt = connect.prepareStatement("insert into ngrams.1grams values (default, ?, ?, null, 1)");
			}

			for (int i = 0; i < words.length; i++) {

				String[] s = words[i].trim().split("\\s+");
				// One token, or two tokens where the second must be -1. For example "cat" and "cat
				// -1" both store -1, while "cat 5" aborts the batch.
				if (s == null || s.length < 1 || s.length > 2) {
					throw new RuntimeException("bad wordPair: '" + words[i] + "'");
				}
				word1 = s[0].trim();
				int count = -1;

				if (s.length == 2) {
					count = Integer.parseInt(s[1].trim());
					if (count != -1) {
						throw new RuntimeException("Found unexpected count >= 0 for: " + words[i]);
					} // expect count to be -1
				}
				if (testOnly) {
					String row = word1 + "=" + count;
					if (chk.contains(row)) {
						throw new RuntimeException("Duplicate entry: " + row);
					}
					chk.add(row);
					System.out.println(row);

				} else {
					pstmt.setString(1, word1);
					pstmt.setInt(2, count);
					pstmt.addBatch();
				}
			}

			int[] updates = new int[] { words.length };
			if (!testOnly) {
				updates = pstmt.executeBatch();
				connect.commit();
			}
			for (int i = 0; i < updates.length; i++) {
				total += updates[i];
			}
		} catch (Exception e) {
			throw (e);
		} finally {
			close();
		}

		return total;
	}

	/**
	 * Adds each pair as a new ngrams.2grams row with count -1, in one transaction; lines look like
	 * "w1 w2" or "w1 w2 -1".
	 */
	private int insertBigrams(String[] wordPairs) throws Exception {

		boolean testOnly = false;
		int total = 0;
		Set<String> chk = new HashSet<String>();
		String word1 = null, word2 = null;

		try {
			if (!testOnly) {

				connect = open();
				connect.setAutoCommit(false);
				pstmt = connect.prepareStatement("insert into ngrams.2grams values (default, ?, ?, ?, null, 1)");
			}

			for (int i = 0; i < wordPairs.length; i++) {

				String[] s = wordPairs[i].trim().split("\\s+");
				if (s == null || s.length < 2 || s.length > 3) {
					throw new RuntimeException("bad wordPair: '" + wordPairs[i] + "'");
				}
				word1 = s[0].trim();
				word2 = s[1].trim();
				int count = -1;

				if (s.length == 3) {
					count = Integer.parseInt(s[2].trim());
					if (count != -1) {
						throw new RuntimeException("Found unexpected count >= 0 for: " + wordPairs[i]);
					} // expect count to be -1
				}
				if (testOnly) {
					String row = word1 + "-" + word2 + "=" + count;
					if (chk.contains(row))
						throw new RuntimeException("Duplicate entry: " + row);
					chk.add(row);
					System.out.println(row);

				} else {
					pstmt.setString(1, word1);
					pstmt.setString(2, word2);
					pstmt.setInt(3, count);
					pstmt.addBatch();
				}
			}

			int[] updates = new int[] { wordPairs.length };
			if (!testOnly) {
				updates = pstmt.executeBatch();
				connect.commit();
			}
			for (int i = 0; i < updates.length; i++) {
				total += updates[i];
			}
		} catch (Exception e) {
			throw (e);
		} finally {
			close();
		}

		return total;
	}

	/**
	 * Chunked insert. With 25,000 sequences and BATCH_SIZE 10,000, three chunks of 10,000, 10,000
	 * and 5,000 are sent, each on its own connection. A null entry is skipped but still moves
	 * seqIdx forward, so a chunk can span more than 10,000 input positions.
	 */
	public int insertBigrams(String[] sequences, boolean ignoreDups) throws Exception {

		// Here testOnly only turns on printing of each chunk's index range; rows are still
		// written.
		boolean testOnly = true;

		int batchSize = BATCH_SIZE;
		int seqIdx = 0, batchStart = 0;
		int numInserts = 0;

		while (seqIdx < sequences.length) {

			List<String> batch = new ArrayList<String>();
			while (batch.size() < batchSize && seqIdx < sequences.length) {
				String seq = sequences[seqIdx++];
				if (seq != null) {
					batch.add(seq);
				}
			}

			if (testOnly) {
				System.out.println("Sending batch: sequences " + batchStart + "-" + seqIdx);
			}

			// The batch returns the generated ids, and its length is added as the number of rows
			// inserted.
			numInserts += insertBigramBatch(batch.toArray(new String[batch.size()]), ignoreDups).length;

			batchStart = seqIdx;
		}

		return numInserts;
	}

	/**
	 * Same chunking as insertBigrams, delegating to insertTrigramBatch, which returns its count
	 * directly.
	 */
	public int insertTrigrams(String[] sequences, boolean ignoreDups) throws Exception {

		boolean testOnly = true;

		int batchSize = BATCH_SIZE;
		int seqIdx = 0, batchStart = 0;
		int numInserts = 0;

		while (seqIdx < sequences.length) {

			List<String> batch = new ArrayList<String>();
			while (batch.size() < batchSize && seqIdx < sequences.length) {
				String seq = sequences[seqIdx++];
				if (seq != null) {
					batch.add(seq);
				}
			}

			if (testOnly) {
				System.out.println("Sending batch: sequences " + batchStart + "-" + seqIdx);
			}

			numInserts += insertTrigramBatch(batch.toArray(new String[batch.size()]), ignoreDups);

			batchStart = seqIdx;
		}

		return numInserts;
	}

	/**
	 * Same chunking again, delegating to insertPerigramBatch for the PERIGRAMS table.
	 */
	public int insertPerigrams(String[] sequences, boolean ignoreDups) throws Exception {

		boolean testOnly = true;

		int batchSize = BATCH_SIZE;
		int seqIdx = 0, batchStart = 0;
		int numInserts = 0;

		while (seqIdx < sequences.length) {

			List<String> batch = new ArrayList<String>();
			while (batch.size() < batchSize && seqIdx < sequences.length) {
				String seq = sequences[seqIdx++];
				if (seq != null) {
					batch.add(seq);
				}
			}

			if (testOnly) {
				System.out.println("Sending batch: sequences " + batchStart + "-" + seqIdx);
			}

			numInserts += insertPerigramBatch(batch.toArray(new String[batch.size()]), ignoreDups);

			batchStart = seqIdx;
		}

		return numInserts;
	}

	/**
	 * Inserts one chunk of trigrams without turning autocommit off, so rows are not grouped in an
	 * explicit transaction; returns the number of generated keys.
	 */
	private int insertTrigramBatch(String[] sequences, boolean ignoreDups) throws Exception {

		int numInserts = 0;
		boolean testOnly = false; 								// test - don't compute or write anything
		Set<String> chk = new HashSet<String>(); 			// debug
		String word1 = null, word2 = null, word3 = null; 		// debug

		try {
			if (!testOnly) {
				connect = open();
				String sql = "insert ";
				// INSERT IGNORE makes MySQL skip rows that would break a unique key instead of
				// failing the whole batch.
				if (ignoreDups) {
					sql += "ignore ";
				}

				sql += "into  " + TRIGRAMS + "  values (default, ?, ?, ?, ?, null, 1)";
				// Asks for generated keys so the auto ids of the new rows can be read after the
				// batch runs.
				pstmt = connect.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			}

			int idx = 0;
			for (int i = 0; i < sequences.length; i++) {

				String[] s = sequences[i].trim().split("\\s+");
				// Accepts "w1 w2 w3" or "w1 w2 w3 -1"; any other token count, or a count other
				// than -1, throws before anything runs.
				if (s == null || s.length < 3 || s.length > 4) {
					throw new RuntimeException("bad sequence: '" + sequences[i] + "'");
				}
				word1 = s[0].trim();
				word2 = s[1].trim();
				word3 = s[2].trim();
				int count = -1;

				if (s.length == 4) {
					count = Integer.parseInt(s[3].trim());
					if (count != -1) {
						throw new RuntimeException("Found unexpected count >= 0 for: " + sequences[i]);
					}//TODO: is this a good idea??
				}
				if (testOnly) {
					String row = i + ") " + word1 + " " + word2 + " " + word3 + " \t" + count;
					if (chk.contains(row)) {
						throw new RuntimeException("Test: Duplicate entry: " + row);
					}
					chk.add(row);

				} else {
					pstmt.setString(1, word1);
					pstmt.setString(2, word2);
					pstmt.setString(3, word3);
					pstmt.setInt(4, count);
					pstmt.addBatch();
					idx++;
				}
			}

			// In test mode nothing is executed and 0 is returned.
			if (testOnly) { // test ends
				return numInserts;
			}

			long start = System.currentTimeMillis();

			pstmt.executeBatch();
			// The reported count is the number of keys returned, which can be smaller than
			// sequences.length (the number printed below) when rows are skipped as duplicates.
			numInserts = getGeneratedKeys(pstmt).length;

			System.out.println("Inserted " + sequences.length + " rows into " + TRIGRAMS
					+ " in " + RiTa.elapsed(start) + "s\n");

		} catch (Exception e) {
			throw (e);
		} finally {
			// Closes only when a connection was opened, which is only outside test mode.
			if (!testOnly) {
				close();
			}
		}

		return numInserts;
	}

	/**
	 * Same as insertTrigramBatch but writes to PERIGRAMS; returns the number of generated keys.
	 */
	private int insertPerigramBatch(String[] sequences, boolean ignoreDups) throws Exception {
		System.out.println("MySQLDirectAccess.insertPerigramBatch(" + sequences.length + ")");
		int numInserts = 0;
		boolean testOnly = false; 								// test - don't compute or write anything
		Set<String> chk = new HashSet<String>(); 			// debug
		String word1 = null, word2 = null, word3 = null; 		// debug

		try {
			if (!testOnly) {
				connect = open();
				String sql = "insert ";
				if (ignoreDups) {
					sql += "ignore ";
				}

				sql += "into  " + PERIGRAMS + "  values (default, ?, ?, ?, ?, null, 1)";
				pstmt = connect.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			}

			int idx = 0;
			for (int i = 0; i < sequences.length; i++) {

				String[] s = sequences[i].trim().split("\\s+");
				if (s == null || s.length < 3 || s.length > 4) {
					throw new RuntimeException("bad sequence: '" + sequences[i] + "'");
				}
				word1 = s[0].trim();
				word2 = s[1].trim();
				word3 = s[2].trim();
				int count = -1;

				if (s.length == 4) {
					count = Integer.parseInt(s[3].trim());
					if (count != -1) {
						throw new RuntimeException("Found unexpected count >= 0 for: " + sequences[i]); //TODO: is this a good idea??
					}
				}
				if (testOnly) {
					String row = i + ") " + word1 + " " + word2 + " " + word3 + " \t" + count;
					if (chk.contains(row)) {
						throw new RuntimeException("Test: Duplicate entry: " + row);
					}
					chk.add(row);

				} else {
					pstmt.setString(1, word1);
					pstmt.setString(2, word2);
					pstmt.setString(3, word3);
					pstmt.setInt(4, count);
					pstmt.addBatch();
					idx++;
				}
			}

			if (testOnly) { // test ends
				return numInserts;
			}

			long start = System.currentTimeMillis();

			pstmt.executeBatch();
			numInserts = getGeneratedKeys(pstmt).length;

			System.out.println("Inserted " + sequences.length + " rows into " + PERIGRAMS
					+ " in " + RiTa.elapsed(start) + "s\n");

		} catch (Exception e) {
			throw (e);
		} finally {
			if (!testOnly) {
				close();
			}
		}

		return numInserts;
	}

	/**
	 * Inserts one chunk of bigrams and returns their generated ids, or null in test mode.
	 */
	private int[] insertBigramBatch(String[] sequences, boolean ignoreDups) throws Exception {
		System.out.println("MySQLDirectAccess.insertBigramBatch(" + sequences.length + ")");

		boolean testOnly = false; 								// test - don't compute or write anything
		Set<String> chk = new HashSet<String>(); 			// debug
		int[] generatedIds = null;
		String word1 = null, word2 = null;  // debug

		try {
			if (!testOnly) {
				connect = open();

				String sql = "insert ";
				if (ignoreDups) {
					sql += "ignore ";
				}

				sql += "into  " + BIGRAMS + "  values (default, ?, ?, ?, null, 1)";
				pstmt = connect.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			}

			int idx = 0;
			for (int i = 0; i < sequences.length; i++) {

				String[] s = sequences[i].trim().split("\\s+");
				// Accepts "w1 w2" or "w1 w2 -1"; any other count aborts the chunk before it runs.
				if (s == null || s.length < 2 || s.length > 3) {
					throw new RuntimeException("bad sequence: '" + sequences[i] + "'");
				}
				word1 = s[0].trim();
				word2 = s[1].trim();
				int count = -1;

				if (s.length == 3) {
					count = Integer.parseInt(s[2].trim());
					if (count != -1) {
						throw new RuntimeException("Found unexpected count >= 0 for: " + sequences[i]); //TODO: is this a good idea??
					}
				}
				if (testOnly) {
					String row = i + ") " + word1 + " " + word2 + " \t" + count;
					if (chk.contains(row)) {
						throw new RuntimeException("Test: Duplicate entry: " + row);
					}
					chk.add(row);

				} else {
					pstmt.setString(1, word1);
					pstmt.setString(2, word2);
					pstmt.setInt(3, count);
					pstmt.addBatch();
					idx++;
				}
			}

			if (testOnly) { // test ends
				return generatedIds;
			}

			// idx counts the parameter sets that were added, which is one for each sequence in the
			// chunk.
			System.out.println("Executing batch with " + idx + " rows");
			long start = System.currentTimeMillis();

			pstmt.executeBatch();
			generatedIds = getGeneratedKeys(pstmt);

			System.out.println("Getting generated keys...");

			System.out.println("Inserted " + generatedIds.length + " new rows into " + BIGRAMS + " after " + RiTa.elapsed(start) + "\n");

		} catch (Exception e) {
			throw (e);
		} finally {
			if (!testOnly) {
				close();
			}
		}

		return generatedIds;
	}

	/**
	 * Splits the sequences into chunks of up to BATCH_SIZE non-null entries and returns the sum of
	 * link rows reported by each linkPerigramBatch call.
	 */
	public int linkPerigrams(String textName, String[] sequences) throws Exception {

		boolean testOnly = true;
		int batchSize = BATCH_SIZE;
		int seqIdx = 0, batchStart = 0;
		int total = 0;

		while (seqIdx < sequences.length) {

			List<String> batch = new ArrayList<String>();
			while (batch.size() < batchSize && seqIdx < sequences.length) {
				String seq = sequences[seqIdx++];
				if (seq != null) {
					batch.add(seq);
				}
			}

			if (testOnly) {
				System.out.println("Linking batch: " + batchStart + "," + seqIdx);
			}

			total += linkPerigramBatch(textName, batch.toArray(new String[batch.size()]));

			batchStart = seqIdx;
		}

		return total;
	}

	/**
	 * Same chunking as linkPerigrams, delegating each chunk to linkBigramBatch.
	 */
	public int linkBigrams(String textName, String[] sequences) throws Exception {

		boolean testOnly = true;
		int batchSize = BATCH_SIZE;
		int seqIdx = 0, batchStart = 0;
		int total = 0;

		while (seqIdx < sequences.length) {

			List<String> batch = new ArrayList<String>();
			while (batch.size() < batchSize && seqIdx < sequences.length) {
				String seq = sequences[seqIdx++];
				if (seq != null) {
					batch.add(seq);
				}
			}

			if (testOnly) {
				System.out.println("Linking batch: " + batchStart + "," + seqIdx);
			}

			total += linkBigramBatch(textName, batch.toArray(new String[batch.size()]));

			batchStart = seqIdx;
		}

		return total;
	}

	/**
	 * Looks up a text's id by exact title, opening and closing its own connection. It throws
	 * SQLException when no title matches; if several match, it takes the first row returned.
	 */
	private int getIdForText(String textName) throws Exception {

		String query = "select id from perigrams.texts where title = ?";

		int id = -1;
		try {
			connect = open();
			pstmt = connect.prepareStatement(query);
			pstmt.setString(1, textName);

			// This local variable hides the rs field, so close() does not see this result set; it
			// is released together with the connection.
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				id = rs.getInt(1);
			}
			else {
				throw new SQLException("Name not found: " + textName);
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			close();
		}

		return id;
	}

	/**
	 * Links every 2grams row that matches each pair to the text's id, and returns the number of
	 * link rows inserted.
	 */
	private int linkBigramBatch(String textName, String[] sequences) throws Exception {

		int count = 0;
		boolean testOnly = false;

		try {
			// Has to run before open() below: getIdForText closes the shared fields when it
			// finishes, which would otherwise close this method's connection.
			int id = this.getIdForText(textName);

			// prepare the insert statement
			String query = "insert into " + BIGRAMS_LINK + " (select " + id + "," + " x.id from " + BIGRAMS + " x where word1 = ? and word2 = ?)";
			// For each pair, the insert-select adds one (text id, bigram id) row for every 2grams
			// row matching both words; a pair with no match inserts nothing. The text id is placed
			// in the SQL text, while the words are bound parameters.
			if (!testOnly) {
				connect = open();
				pstmt = connect.prepareStatement(query);
				for (int i = 0; i < sequences.length; i++) {
					String[] s = sequences[i].trim().split("\\s+");
					// Each sequence must be exactly two words, with no count.
					if (s == null || s.length != 2) {
						throw new RuntimeException("bad sequence: '" + sequences[i] + "' len=" + s.length + " s=" + RiTa.asList(s) + ")");
					}
					pstmt.setString(1, s[0].trim());
					pstmt.setString(2, s[1].trim());
					pstmt.addBatch();
					//XXX: should chk for count > -1 ??
				}
			}

			// In test mode this single zero element makes the count 0.
			int[] updates = new int[1]; // for test 
			if (!testOnly) {
				long now = System.currentTimeMillis();
				updates = pstmt.executeBatch();

				System.out.println("Linked batch in " + RiTa.elapsedStr(now));
			}
			for (int i = 0; i < updates.length; i++) {
				count += updates[i];
			}

		} catch (SQLException e1) {
			// A SQLException, including a missing title from getIdForText, is printed and the
			// running count returned rather than rethrown; other exceptions still propagate.
			e1.printStackTrace();
			return count;
		} finally {
			if (!testOnly)
				close();
		}

		return count;
	}

	/**
	 * Links each three-word sequence to the text's id, ignoring rows that would break a unique
	 * key, and returns the summed insert counts.
	 */
	private int linkPerigramBatch(String textName, String[] sequences) throws Exception {

		System.out.println("linkPerigramBatch(" + textName + ", " + sequences.length + ")");
		int count = 0;
		boolean testOnly = false;

		try {
			int id = this.getIdForText(textName);

			// query with the values filled in, only for error output
			String fullQuery = "";

			// prepare the insert statement
			String query = "INSERT IGNORE INTO " + PERIGRAMS_LINK + " VALUES " +
					"(" + id + ", " +
					"(select x.id from " + PERIGRAMS + " x WHERE " +
					"word1 = ? AND word2 = ? AND word3 = ?) " +
					")";

			// The subquery in the VALUES list has to yield a single id, so each (word1, word2,
			// word3) is expected to match at most one PERIGRAMS row.
			if (!testOnly) {
				connect = open();
				pstmt = connect.prepareStatement(query);
				for (int i = 0; i < sequences.length; i++) {
					String[] s = sequences[i].trim().split("\\s+");
					if (s == null || s.length != 3) {
						throw new RuntimeException("bad sequence: '" + sequences[i] + "'");
					}
					// fullQuery copies the statement with the current words quoted in, only for
					// the error message; after the loop it holds only the last sequence's text.
					fullQuery = query.replaceFirst("\\?", "'" + s[0].trim() + "'");
					fullQuery = fullQuery.replaceFirst("\\?", "'" + s[1].trim() + "'");
					fullQuery = fullQuery.replaceFirst("\\?", "'" + s[2].trim() + "'");
					pstmt.setString(1, s[0].trim());
					pstmt.setString(2, s[1].trim());
					pstmt.setString(3, s[2].trim());
					pstmt.addBatch();
					//XXX: should chk for count > -1 ??
				}
			}

			int[] updates = new int[1]; // for test 
			if (!testOnly) {
				long now = System.currentTimeMillis();
				// If the batch fails, the last query is printed and updates keeps its single zero,
				// so the method carries on and returns 0.
				try {
					updates = pstmt.executeBatch();
				} catch (Exception e) {
					System.out.println("QUERY: " + fullQuery);
					e.printStackTrace();
				}
				System.out.println("Linked batch in " + RiTa.elapsedStr(now));
			}
			for (int i = 0; i < updates.length; i++) {
				count += updates[i];
			}

		} catch (SQLException e1) {
			e1.printStackTrace();
			return count;
		} finally {
			if (!testOnly)
				close();
		}

		return count;
	}

	/**
	 * Reads the ids generated by the statement's last execution into the shared rs field, so
	 * close() releases it, and returns them in the order the driver gives.
	 */
	private int[] getGeneratedKeys(PreparedStatement stmt) throws SQLException {
		System.out.println("MySQLDirectAccess.getGeneratedKeys()");

		rs = stmt.getGeneratedKeys();
		List<Integer> newIds = new ArrayList<Integer>();
		while (rs.next()) {
			int id = rs.getInt(1);
			newIds.add(id);
			System.out.println("adding: " + id);
		}

		// Unboxes each Integer into a plain int array of the same size.
		int i = 0;
		int[] ids = new int[newIds.size()];
		Iterator<Integer> it = newIds.iterator();
		while (it.hasNext()) {
			ids[i] = it.next();
			i++;
		}

		return ids;
	}

	/**
	 * Loading the driver class by name registers it with DriverManager before the connection
	 * lookup. Each call returns a new connection, which the caller stores in connect and later
	 * releases through close().
	 */
	private Connection open() throws ClassNotFoundException, SQLException {

		// This will load the MySQL driver, each DB has its own driver
		Class.forName("com.mysql.jdbc.Driver");

		// Setup the connection with the DB
		return DriverManager.getConnection("jdbc:mysql://" + DB_HOST + ":" + DB_PORT + "/" + DATABASE + "?user=" + DB_USER + "&password=" + DB_PASS + "&rewriteBatchedStatements=true");
	}

	/**
	 * Inserts a bigram with a count of -1
	 */
	public void insertBigram(String word1, String word2) throws Exception {
		// Uses -1 so the new bigram counts as pending for getPendingRows and as unprocessed for
		// getPercentComplete.
		insertBigram(word1, word2, -1);
	}

	/**
	 * Inserts a bigram with the given count
	 */
	public void insertBigram(String word1, String word2, int count)
			throws Exception {
		// Opens a connection, inserts a single row with executeUpdate under default autocommit,
		// and closes it; unlike the batch paths, it does not ask for generated keys.
		try {
			connect = open();
			pstmt = connect
					.prepareStatement("insert into ngrams.2grams values (default, ?, ?, ?, null, 1)");

			pstmt.setString(1, word1);
			pstmt.setString(2, word2);
			pstmt.setInt(3, count);

			pstmt.executeUpdate();

		} catch (Exception e) {
			throw e;
		} finally {
			close();
		}
	}

	/**
	 * JDBC column indexes start at 1, so the table name is taken from the first column and the
	 * loop runs from 1 to the column count.
	 */
	private void writeMetaData(ResultSet resultSet) throws SQLException {
		// Now get some metadata from the database
		System.out.println("The columns in the table are: ");

		System.out.println("Table: " + resultSet.getMetaData().getTableName(1));
		for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
			System.out.println("Column " + i + " " + resultSet.getMetaData().getColumnName(i));
		}
	}

	/**
	 * Reads columns by label, so the result set must have id, title, author and entered columns.
	 */
	private void writeTextsResultSet(ResultSet resultSet) throws SQLException {
		// ResultSet is initially before the first data set
		while (resultSet.next()) {
			// It is possible to get the columns via name
			// also possible to get the columns via the column number
			// which starts at 1
			String id = resultSet.getString("id");
			String title = resultSet.getString("title");
			String author = resultSet.getString("author");
			Timestamp date = resultSet.getTimestamp("entered");

			System.out.println("id: " + id);
			System.out.println("title: " + title);
			System.out.println("author: " + author);
			System.out.println("date: " + date);
		}
	}

	/**
	 * Reads columns by label; the result set must have id, word1 to word3, count, source_id and
	 * updated columns.
	 */
	private void write3GramsResultSet(ResultSet resultSet) throws SQLException {
		System.out.println("MySQLAccess.write3GramsResultSet()");
		// ResultSet is initially before the first data set
		while (resultSet.next()) {
			// It is possible to get the columns via name
			// also possible to get the columns via the column number
			// which starts at 1
			String id = resultSet.getString("id");
			String word1 = resultSet.getString("word1");
			String word2 = resultSet.getString("word2");
			String word3 = resultSet.getString("word3");
			int count = resultSet.getInt("count");
			int sid = resultSet.getInt("source_id");
			Timestamp date = resultSet.getTimestamp("updated");

			System.out.println("---------------------");
			System.out.println("id: " + id);
			System.out.println("word1: " + word1);
			System.out.println("word2: " + word2);
			System.out.println("word3: " + word3);
			System.out.println("source: " + sid);
			System.out.println("count: " + count);
			System.out.println("date: " + date);
		}
	}

	/**
	 * Releases the result set first, then the statements, then the connection, all inside one try
	 * that ignores any exception.
	 */
	@Override
	public void close() {
		try {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			if (pstmt != null) {
				pstmt.close();
			}
			if (connect != null) {
				connect.close();
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Turns elapsed milliseconds into seconds, so 2500 ms becomes "2.5s".
	 */
	private String elapsed(long start) {
		return ((System.currentTimeMillis() - start) / 1000f) + "s";
	}

	/**
	 * Prints the percent complete of the trigram table, then how many seconds the query took.
	 */
	public static void main(String[] args) throws Exception {
		System.out.println("MySQLDirectAccess.main()");

		long ts = System.currentTimeMillis();
		MySQLDirectAccess dao = new MySQLDirectAccess();
		System.out.println(dao.getPercentComplete(TRIGRAMS));
		System.out.println(((System.currentTimeMillis() - ts) / 1000f) + "s");
		ts = System.currentTimeMillis();
	}
}
