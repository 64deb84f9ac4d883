/*
 * Provides printed, which captures what a piece of code writes to standard output as lines. Tests
 * then use it to check the output of two utilities' main methods and that SingleCalendar hands out
 * one shared instance.
 */
package trp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

public class UtilTest {

	/**
	 * A Runnable that may throw checked exceptions, so that a call such as X.main(args) can be
	 * passed as a lambda.
	 */
	public interface Main {
		void run() throws Exception;
	}

	public static String[] printed(Main main) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
		try {
			main.run();
		} finally {
			System.setOut(out);
		}
		return buf.toString(StandardCharsets.UTF_8).split("\\R");
	}

	@Test
	void contractionFixerPrintsOneUpdatePerContractionAndColumn() throws Exception {
		String[] lines = printed(() -> ContractionFixer.main(new String[0]));
		// Only the first and last of the 18 expected lines are compared in full.
		assertEquals(18, lines.length);
		assertEquals("update ignore 3grams set word1='can\u2019t', count = -1 WHERE word1='cant';", lines[0]);
		assertEquals("update ignore 3grams set word3='there\u2019s', count = -1 WHERE word3='theres';", lines[17]);
	}

	@Test
	void calcPrintsEachPrepositionAsClosedClass() throws Exception {
		String[] lines = printed(() -> Calc.main(new String[0]));
		assertEquals(15, lines.length);
		assertEquals("across: true", lines[0]);
		for (String line : lines)
			assertTrue(line.endsWith(": true"), line);
	}

	@Test
	void singleCalendarIsShared() {
		assertSame(SingleCalendar.getInstance(), SingleCalendar.getInstance());
		assertSame(SingleCalendar.getSingleCalendar(), SingleCalendar.getInstance());
	}
}
