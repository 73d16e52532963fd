/*
 * Runs the compiled program as a separate process on the example data in examples/ and checks its
 * exit status, its console text and the levels.out and lines.out files it writes. runExample
 * rebuilds lopt.par from the example with regex substitutions and starts the program with no
 * arguments, so Params.load picks up lopt.par from the temporary working folder. Some tests write
 * their own transitions.txt or fixed.txt first, since an example file is copied only when none is
 * there. The classes must already be built in target/classes, and the project root must be the
 * working directory for the relative paths to resolve.
 */
package com.m_v.lopt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program from its start class on the example, in a JVM of its own.
 */
public class LoptTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Merged console text of the last run, used as the failure message in the asserts.
	 */
	private String output;

	/**
	 * Copies the example to a temporary folder, replacing the regular expression at [i] by the text
	 * at [i + 1] in the parameter file, and runs the program there.
	 */
	private int runExample(String... parReplacements) throws Exception {
		Path dir = folder.getRoot().toPath();
		for (String name: new String[] {"transitions.txt", "fixed.txt"})
			if (!Files.exists(dir.resolve(name)))
				Files.copy(Paths.get("examples", name), dir.resolve(name));
		// The parameter file is always rebuilt from the example, so a second run in the same test
		// starts from unedited parameters.
		String par = Files.readString(Paths.get("examples", "lopt.par"));
		for (int i = 0; i < parReplacements.length; i += 2)
			par = par.replaceAll(parReplacements[i], parReplacements[i + 1]);
		Files.writeString(dir.resolve("lopt.par"), par);
		// Uses the java binary of the JVM running the test, with only target/classes on the class
		// path and the temporary folder as working directory.
		Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", new File("target/classes").getAbsolutePath(), "com.m_v.lopt.Lopt")
			.directory(dir.toFile()).redirectErrorStream(true).start();
		// The output is drained before waitFor, so a child that fills the pipe cannot block the
		// wait; redirectErrorStream merges stderr into it.
		output = new String(process.getInputStream().readAllBytes());
		return process.waitFor();
	}

	private List<String> read(String name) throws Exception {
		return Files.readAllLines(folder.getRoot().toPath().resolve(name));
	}

	/**
	 * Callers end each prefix with a space so that, for example, a1 does not match a row for a10;
	 * a missing row makes get throw and fails the test.
	 */
	private static String row(List<String> rows, String start) {
		return rows.stream().filter(s -> s.startsWith(start)).findFirst().get();
	}

	@Test
	public void exampleFitsLevelsAndLines() throws Exception {
		assertEquals(output, 0, runExample());
		assertTrue(output, output.contains("15 lines."));
		assertTrue(output, output.contains("[z1] is not found in the transitions list"));
		assertTrue(output, output.contains("1 unbound groups detected."));
		assertTrue(output, output.trim().endsWith("Bye!"));

		List<String> levels = read("levels.out");
		// A header plus one row per level; the loop skips the header and requires the energies in
		// the second column never to decrease.
		assertEquals(13, levels.size());
		double last = -1;
		for (String level: levels.subList(1, levels.size())) {
			double energy = Double.parseDouble(level.split("\\s+")[1]);
			assertTrue(level, energy >= last);
			last = energy;
		}
		// Energies and uncertainties of the weighted least-squares solution, found apart.
		assertTrue(row(levels, "a1 ").matches("a1 +10102\\.454 +0\\.003 +B1 .*"));
		assertTrue(row(levels, "d1 ").matches("d1 +31005\\.669 +0\\.006 .*"));
		assertTrue(row(levels, "f1 ").matches("f1 +57210\\.551 +0\\.022 .*"));
		assertTrue(row(levels, "b1 ").matches("b1 +15467\\.222 .*fixed by user"));
		assertTrue(row(levels, "x1 ").matches("x1 +0\\.00000 .*fixed by program"));
		assertTrue(row(levels, "y1 ").matches("y1 +1234\\.56700 .*"));
		// The single-line level g1 has one more digit, so that its line agrees with 25069.8741 A.
		double g1 = Double.parseDouble(row(levels, "g1 ").split("\\s+")[1]);
		double e1 = Double.parseDouble(row(levels, "e1 ").split("\\s+")[1]);
		// 1e8 / (g1 - e1) turns the level difference in cm-1 into a wavelength in Å.
		assertEquals(25069.8741, 1e8 / (g1 - e1), 0.00005);

		List<String> lines = read("lines.out");
		assertEquals(27, lines.size());
		// 6463.500 A in air is 15467.2194 cm-1 in vacuum.
		assertTrue(row(lines, "850 ").matches("850 +6463\\.5000 +0\\.0020 +15467\\.219 .*"));
		assertTrue(row(lines, "2000 ").contains(" 0.667 "));
		assertTrue(row(lines, "40 ").contains(" 0.333 "));
		int singleLine = 0;
		// Each row marked ' * ' must repeat its fourth field in its tenth, and the example has
		// exactly five such rows.
		for (String line: lines)
			if (line.contains(" * ")) {
				String[] fields = line.split("\\s+");
				assertEquals(line, fields[3], fields[9]);
				singleLine++;
			}
		assertEquals(5, singleLine);
	}

	@Test
	public void tabDelimitedWithoutWavelengths() throws Exception {
		// replaceAll treats these as regular expressions, so ' +' matches one or more spaces
		// before '='.
		assertEquals(output, 0, runExample("TAB_DELIMITED_OUTPUT = N", "TAB_DELIMITED_OUTPUT = Y",
			"SKIP_LAMBDAS += N", "SKIP_LAMBDAS = Y"));
		for (String name: new String[] {"levels.out", "lines.out"}) {
			List<String> rows = read(name);
			// split with limit -1 keeps trailing empty fields, so every row, header included, must
			// have as many tab-separated cells as the first.
			int columns = rows.get(0).split("\t", -1).length;
			for (String row: rows)
				assertEquals(row, columns, row.split("\t", -1).length);
		}
		assertFalse(read("lines.out").get(0).contains("W_c"));
	}

	@Test
	public void wrongParametersEndTheRun() throws Exception {
		// SKIP_LAMDAS is not a Names constant, so Params.load rejects it; the second run reuses
		// the folder but gets a fresh lopt.par, where WL_LAST_COL = 1x fails the integer parse.
		assertEquals(1, runExample("SKIP_LAMBDAS", "SKIP_LAMDAS"));
		assertTrue(output, output.contains(" *** Error:") && output.contains("SKIP_LAMDAS"));
		assertEquals(1, runExample("WL_LAST_COL += 19", "WL_LAST_COL = 1x"));
		assertTrue(output, output.contains(" *** Error:") && output.contains("WL_LAST_COL"));
	}

	@Test
	public void groupsTiedThroughFixedLevelsAreFittedAsOne() throws Exception {
		Path dir = folder.getRoot().toPath();
		StringBuilder transitions = new StringBuilder();
		// The widths 7, 13, 5, 8 and 11 must place the fields where the example lopt.par expects
		// them, since runExample applies no replacements here; the pairs p-p2, q-q2 and r-r2 have
		// no line linking them to g.
		for (String pair: new String[] {"100 g a", "250 g b", "150 a b", "10 p p2", "20 q q2", "30 r r2"}) {
			String[] fields = pair.split(" ");
			transitions.append(String.format("%-7s%-13s%-5s%-8s%-11s%s%n", "1", fields[0], "cm-1", "0.1", fields[1], fields[2]));
		}
		Files.writeString(dir.resolve("transitions.txt"), transitions);
		// p ties its group to g, q its group to r, and r then ties that group to g as well.
		Files.writeString(dir.resolve("fixed.txt"), "g         0 0 ground\n   \n   ; blank and indented comment lines\n"
			+ "p         1000 0.5\nq         2000 0.5(1)\nr         3000 0.5[1]\n");
		// The fixed file mixes a blank line and an indented comment line among its entries, and
		// the run must still end with status 0.
		assertEquals(output, 0, runExample());
		List<String> levels = read("levels.out");
		assertTrue(row(levels, "r ").matches("r +3000\\.0 +0\\.5 .*"));
		assertTrue(row(levels, "q ").matches("q +2000\\.0 +0\\.7 .*"));
	}

	@Test
	public void letterInUncertaintyEndsTheRun() throws Exception {
		Path transitions = folder.getRoot().toPath().resolve("transitions.txt");
		// This file is written before runExample, so the copy is skipped and the program reads the
		// altered uncertainty; the error must name line # 4 and quote 0.0o3.
		Files.writeString(transitions, Files.readString(Paths.get("examples", "transitions.txt")).replace(" 0.003 b1", " 0.0o3 b1"));
		assertEquals(1, runExample());
		assertTrue(output, output.contains(" *** Error:") && output.contains("line # 4") && output.contains("0.0o3"));
	}
}
