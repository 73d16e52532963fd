/*
 * Runs the whole fit in-process on a tiny hand-made line list and checks the fitted levels and
 * uncertainties against a least-squares solution worked out by hand. Lopt.main reads the generated
 * parameter file, and the test then reads the results back from the static Levels.levelsByName and
 * Lines.lines.
 */
package com.m_v.lopt;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Three levels tied by four lines of 0.1 cm-1, two of them in a correlated group, solved by hand:
 * the normal matrix is 100 * [[2, -1], [-1, 3]] and its inverse [[3, 1], [1, 2]] / 500.
 */
public class FitTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void energiesAndUncertaintiesAreTheLeastSquaresSolution() throws Exception {
		Path dir = folder.getRoot().toPath();
		// The columns match the parameter file below: value 1-10, unit 12-15, uncertainty 17-19,
		// lower level 23-24, upper level from 26, and flag 1 at column 29 on the g-A and A-B
		// lines.
		Files.writeString(dir.resolve("lines.txt"),
			"100.0      cm-1 0.1   g  A  1\n" +
			"250.2      cm-1 0.1   g  B\n" +
			"150.1      cm-1 0.1   A  B  1\n" +
			"250.0      cm-1 0.1   g  B\n");
		Files.writeString(dir.resolve("fixed.txt"), "g 0 0 ground\n");
		Files.writeString(dir.resolve("fit.par"), String.join("\n",
			"TRANS_INP_FILE_NAME = " + dir.resolve("lines.txt"),
			"FIXLEV_INP_FILE_NAME = " + dir.resolve("fixed.txt"),
			"LEV_OUT_FILE_NAME = " + dir.resolve("levels.out"),
			"TRANS_OUT_FILE_NAME = " + dir.resolve("lines.out"),
			"WL_FIRST_COL = 1", "WL_LAST_COL = 10", "UNIT_FIRST_COL = 12", "UNIT_LAST_COL = 15",
			"UNC_FIRST_COL = 17", "UNC_LAST_COL = 21", "LL_FIRST_COL = 23", "LL_LAST_COL = 24",
			"UL_FIRST_COL = 26", "FLAGS_FIRST_COL = 29", "FLAGS_LAST_COL = 30"));
		Lopt.main(new String[] {dir.resolve("fit.par").toString()});

		Level a = Levels.levelsByName.get("A");
		Level b = Levels.levelsByName.get("B");
		// The right sides 100*(100.0-150.1) = -5010 for A and 100*(250.2+150.1+250.0) = 65030 for
		// B, times the inverse, give A = (3*-5010+65030)/500 = 100.0 and B = (-5010+2*65030)/500 =
		// 250.1.
		assertEquals(100.0, a.energy, 1e-6);
		assertEquals(250.1, b.energy, 1e-6);
		assertEquals(Math.sqrt(3 / 500.0), a.uncert, 1e-9);
		assertEquals(Math.sqrt(2 / 500.0), b.uncert, 1e-9);
		// Shifting the lines of group 1 by 0.1 moves A by 0.02 and B by 0.04.
		assertEquals(0.02, a.uncertList[0], 1e-9);
		assertEquals(0.04, b.uncertList[0], 1e-9);
		for (Line line: Lines.lines) {
			// Each expected value adds the squared group shift to the fitted variance: g-A gives
			// 3/500 + 0.02² = 0.0064, A-B gives (3+2-2)/500 + (0.04-0.02)² = 0.0064, both 0.08,
			// and each g-B line gives 2/500 + 0.04² = 0.0056.
			double expected = line.upperLevel == a ? 0.08 : line.lowerLevel == a ? 0.08 : Math.sqrt(0.0056);
			assertEquals(line.lowerLevelName + "-" + line.upperLevelName, expected, line.calcWnUnc, 1e-9);
		}
	}
}
