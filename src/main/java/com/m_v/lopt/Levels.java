package com.m_v.lopt;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/**
 * The levels and their groups; the static members hold the one set that the processing steps
 * share.
 */
public class Levels {

	/**
	 * Levels joined by lines; the groups are fitted one by one.
	 */
	static class LevelGroup extends ArrayList<Level> {
	}

	static LinkedHashMap<String, Level> levelsByName = new LinkedHashMap<String, Level>();
	static ArrayList<LevelGroup> groups = new ArrayList<LevelGroup>();
	static Level groundLevel;
	static ArrayList<Level> fixedLevels = new ArrayList<Level>();
	static ArrayList<Level> uncertBases = new ArrayList<Level>();
	static double fixedLevelWeight;
	static HashMap<String, int[]> widths = new HashMap<String, int[]>();
	private static ArrayList<Level> sortedLevels;

	/**
	 * A new level in a group of its own.
	 */
	static Level addLevel(String name) {
		Level level = new Level(name);
		level.group = new LevelGroup();
		level.group.add(level);
		groups.add(level.group);
		level.groupNo = groups.size();
		levelsByName.put(name, level);
		return level;
	}

	private static Level getLevel(String name) {
		Level level = levelsByName.get(name);
		return level != null ? level : addLevel(name);
	}

	static void buildGroups(Lines lines) {
		for (Line line: lines) {
			line.lowerLevel = getLevel(line.lowerLevelName);
			line.upperLevel = getLevel(line.upperLevelName);
			addLevels(line);
			LevelGroup group1 = line.lowerLevel.group;
			LevelGroup group2 = line.upperLevel.group;
			// Only fitted lines join groups. Predicted lines are still listed on their levels by
			// addLevels.
			if (line.isFitted() && group1 != group2) {
				// The smaller group joins the larger one.
				if (group1.size() < group2.size()) {
					group1 = group2;
					group2 = line.lowerLevel.group;
				}
				for (Level level: group2)
					level.group = group1;
				group1.addAll(group2);
				group2.clear();
			}
		}
		// Group numbers are 1-based and assigned again only once the empty groups are gone. The
		// numbers from addLevel are provisional.
		groups.removeIf(LevelGroup::isEmpty);
		for (int i = 0; i < groups.size(); i++)
			for (Level level: groups.get(i))
				level.groupNo = i + 1;
	}

	static void addLevels(Line line) {
		line.upperLevel.lines.add(line);
		// A line with no lower level is listed on its upper level only.
		if (line.lowerLevel != null)
			line.lowerLevel.lines.add(line);
	}

	static void initUncertLists() {
		for (Level level: levelsByName.values())
			level.uncertList = new double[Lines.maxGroupNo];
		for (Line line: Lines.lines)
			line.uncertList = new double[Lines.maxGroupNo];
	}

	static void loadFixedLevels(Params params) throws IOException {
		new FixedLoader(params).loadFixed();
	}

	/**
	 * The compensated (Kahan) sum of the array.
	 */
	static double kohanSum(double[] values) {
		double sum = 0;
		double compensation = 0;
		for (double value: values) {
			double y = value - compensation;
			double t = sum + y;
			compensation = (t - sum) - y;
			sum = t;
		}
		return sum;
	}

	/**
	 * Fits the energies of each group by weighted least squares, then finds the uncertainties of
	 * the levels and the Ritz wavenumbers of all lines with theirs.
	 */
	static void processGroups() throws Commons.ApplicationException {
		for (int g = 0; g < groups.size(); g++) {
			processGroup(groups.get(g));
			Lopt.showPercent(100.0 * (g + 1) / groups.size());
		}
		// Virtual lines count too, since isFitted includes them.
		for (Level level: levelsByName.values())
			for (Line line: level.lines)
				if (line.isFitted())
					level.lineCount++;
	}

	private static void processGroup(LevelGroup group) throws Commons.ApplicationException {
		// The unknowns are the energies of the group's levels; the ground level and the levels
		// of other groups are constants.
		HashMap<Level, Integer> unknowns = new HashMap<Level, Integer>();
		ArrayList<Level> unknownLevels = new ArrayList<Level>();
		LinkedHashSet<Line> lines = new LinkedHashSet<Line>();
		for (Level level: group) {
			lines.addAll(level.lines);
			// The ground level is a constant. A group that holds only the ground level has no
			// unknowns and returns below.
			if (level != groundLevel) {
				unknowns.put(level, unknownLevels.size());
				unknownLevels.add(level);
			}
		}
		int n = unknownLevels.size();
		if (n == 0)
			return;
		ArrayList<Line> equations = new ArrayList<Line>();
		for (Line line: lines)
			if (line.isFitted())
				equations.add(line);

		// Energies: the virtual lines of fixed levels weigh fixedLevelWeight. Uncertainties: the
		// virtual lines weigh by their own uncertainties, a zero one by fixedLevelWeight.
		double[] weights = new double[equations.size()];
		double[] uncWeights = new double[equations.size()];
		for (int i = 0; i < weights.length; i++) {
			Line line = equations.get(i);
			double ownWeight = 1 / Commons.sqr(line.uncert);
			// Energies: a fixed level's virtual line gets fixedLevelWeight so that it pins the
			// energy. Uncertainties: the line keeps its own weight, so the level's stated
			// uncertainty carries through.
			weights[i] = line.flag_Virtual && line.upperLevel.isFixed() ? fixedLevelWeight : ownWeight;
			uncWeights[i] = line.flag_Virtual && line.uncert == 0 ? fixedLevelWeight : ownWeight;
		}
		double[][] normal = new double[n][n];
		double[] vector = new double[n];
		fillNormal(equations, weights, unknowns, normal, vector);
		CholeskyMatrix matrix = decompose(normal, vector, unknownLevels);
		double[] energies = matrix.solve();
		for (int i = 0; i < n; i++)
			unknownLevels.get(i).energy = energies[i];

		double[][] uncNormal = new double[n][n];
		fillNormal(equations, uncWeights, unknowns, uncNormal, new double[n]);
		// The inverse of the normal matrix is the covariance of the energies, and its diagonal
		// gives each level's variance.
		double[][] covariance = decompose(uncNormal, null, unknownLevels).invert(false);
		for (int i = 0; i < n; i++)
			unknownLevels.get(i).uncert = Math.sqrt(covariance[i][i]);

		// A line between two constant levels belongs to the group of one of them.
		lines.removeIf(line -> !unknowns.containsKey(line.upperLevel) && !unknowns.containsKey(line.lowerLevel));
		for (Line line: lines) {
			line.calcWn = line.upperLevel.energy - line.lowerLevel.energy;
			int u = unknowns.getOrDefault(line.upperLevel, -1);
			int l = unknowns.getOrDefault(line.lowerLevel, -1);
			// var(E_u - E_l) = var(u) + var(l) - 2*cov(u, l); a constant level contributes 0. The
			// max with 0 guards against a negative value left by rounding.
			double variance = (u < 0 ? 0 : covariance[u][u]) + (l < 0 ? 0 : covariance[l][l])
				- (u < 0 || l < 0 ? 0 : 2 * covariance[u][l]);
			line.calcWnUnc = Math.sqrt(Math.max(variance, 0));
			// A predicted virtual line from a base level to a level of its group gives the
			// uncertainty of that level against the base.
			if (line.flag_Virtual && line.flag_Predict && uncertBases.contains(line.upperLevel))
				line.lowerLevel.uncertRelToBases[uncertBases.indexOf(line.upperLevel)] = line.calcWnUnc;
		}

		// Correlated groups: a common shift of the lines of group j by groupUncerts[j] shifts the
		// energies by dE = N^-1 * sum(w * groupUncerts[j] * (+1 upper, -1 lower)).
		if (Lines.maxGroupNo == 0)
			return;
		double[][] shifts = new double[n][Lines.maxGroupNo];
		for (int i = 0; i < equations.size(); i++) {
			Line line = equations.get(i);
			// Only observed lines carry the common shift of a correlated group.
			if (line.corrGroupNo == 0 || line.flag_Virtual)
				continue;
			int j = line.corrGroupNo - 1;
			double shift = weights[i] * Lines.groupUncerts[j];
			if (unknowns.containsKey(line.upperLevel))
				shifts[unknowns.get(line.upperLevel)][j] += shift;
			if (unknowns.containsKey(line.lowerLevel))
				shifts[unknowns.get(line.lowerLevel)][j] -= shift;
		}
		// This reuses the matrix decomposed with the energy weights, the same w as in the shifts
		// above. Each column of the result is one correlated group.
		double[][] dE = matrix.solve(shifts);
		for (int i = 0; i < n; i++)
			unknownLevels.get(i).uncertList = dE[i];
		for (Line line: lines) {
			double variance = Commons.sqr(line.calcWnUnc);
			for (int j = 0; j < Lines.maxGroupNo; j++) {
				// A line's correlated shift is the difference of its levels' shifts. It is added
				// in quadrature to calcWnUnc.
				line.uncertList[j] = levelShift(line.upperLevel, j, unknowns, dE) - levelShift(line.lowerLevel, j, unknowns, dE);
				variance += Commons.sqr(line.uncertList[j]);
			}
			line.calcWnUnc = Math.sqrt(variance);
		}
	}

	private static double levelShift(Level level, int j, HashMap<Level, Integer> unknowns, double[][] dE) {
		Integer i = unknowns.get(level);
		return i == null ? 0 : dE[i][j];
	}

	private static void fillNormal(ArrayList<Line> equations, double[] weights, HashMap<Level, Integer> unknowns,
			double[][] normal, double[] vector) {
		for (int i = 0; i < equations.size(); i++) {
			Line line = equations.get(i);
			double w = weights[i];
			int u = unknowns.getOrDefault(line.upperLevel, -1);
			int l = unknowns.getOrDefault(line.lowerLevel, -1);
			// E(upper) - E(lower) = obsWn, a constant level moved to the right-hand side.
			double rhs = line.obsWn - (u < 0 ? line.upperLevel.energy : 0) + (l < 0 ? line.lowerLevel.energy : 0);
			if (u >= 0) {
				normal[u][u] += w;
				vector[u] += w * rhs;
			}
			if (l >= 0) {
				normal[l][l] += w;
				// The lower level has the coefficient -1, hence the minus signs on its right-hand
				// side and on the off-diagonal.
				vector[l] -= w * rhs;
			}
			if (u >= 0 && l >= 0) {
				normal[u][l] -= w;
				normal[l][u] -= w;
			}
		}
	}

	private static CholeskyMatrix decompose(double[][] normal, double[] vector, ArrayList<Level> unknownLevels)
			throws Commons.ApplicationException {
		CholeskyMatrix matrix = new CholeskyMatrix(normal, vector);
		if (matrix.errorCode != Matrix.ErrorCodes.OK) {
			String name = unknownLevels.get(matrix.errLineNum()).name;
			Lopt.setErrMsg("The lines do not determine the energy of level '" + name + "'",
				"Check the lines of this level, or fix it in the fixed levels file.");
			throw new Commons.ApplicationException("Level " + name + " is not determined");
		}
		return matrix;
	}

	static void roundLevels() {
		for (Level level: levelsByName.values())
			level.round();
	}

	/**
	 * Finds the single-line levels: a level that one fitted line determines, once the
	 * single-line levels that hang on it are taken away. Each is then set from its line, outward
	 * from the levels that are not single-line.
	 */
	static void adjustSingleLineLevels(Lines slLines) {
		ArrayDeque<Level> queue = new ArrayDeque<Level>();
		for (Level level: levelsByName.values())
			if (level.lineCount == 1 && level != groundLevel)
				queue.add(level);
		while (!queue.isEmpty()) {
			Level level = queue.poll();
			Line slLine = null;
			// The last unclaimed fitted line is taken.
			for (Line line: level.lines)
				if (line.isFitted() && line.singleLineLevel == null)
					slLine = line;
			// Two levels that hang only on each other: the one taken first is set from the other.
			if (slLine == null)
				continue;
			slLine.singleLineLevel = level;
			// Inserting at 0 reverses the order of discovery. The levels found last, which are
			// nearest the levels that are not single-line, are set first, so each level is set
			// from an energy that is already final.
			slLines.add(0, slLine);
			Level other = slLine.upperLevel == level ? slLine.lowerLevel : slLine.upperLevel;
			// A level joins the queue once exactly one of its fitted lines is left unclaimed.
			if (other != groundLevel && remainingLines(other) == 1)
				queue.add(other);
		}
		for (Line line: slLines)
			line.singleLineLevel.adjustTo(line);
	}

	/**
	 * The fitted lines of the level that determine no single-line level.
	 */
	private static int remainingLines(Level level) {
		int count = 0;
		for (Line line: level.lines)
			if (line.isFitted() && line.singleLineLevel == null)
				count++;
		return count;
	}

	/**
	 * Where the observed value still differs from the one calculated from the rounded energies,
	 * the single-line level gets one more digit and is set again, and so are the levels that hang
	 * on it.
	 */
	static void tuneSingleLineLevels(Lines slLines) {
		boolean changed = true;
		while (changed) {
			changed = false;
			for (Line line: slLines) {
				Level level = line.singleLineLevel;
				// Eight more digits go beyond the precision of a double.
				if (!line.agreesWithRoundedEnergies() && level.extraDigits < 8) {
					level.extraDigits++;
					changed = true;
				}
				// Once changed is set, every later line of this pass is set again, so the levels
				// that hang on a changed level follow it. The cap of 8 extra digits ends the loop.
				if (changed)
					level.adjustTo(line);
			}
		}
	}

	static void findWidths() {
		for (Level level: levelsByName.values())
			level.findWidth(widths);
		calcFullWidths(widths);
	}

	/**
	 * Turns the characters before and after the point into the width of the column, a space to the
	 * next one included, in [0], and the places after the point in [1].
	 */
	static void calcFullWidths(HashMap<String, int[]> widths) {
		// For example, 4 characters before the point and 3 from it on give [0] = 8.
		for (int[] a: widths.values())
			a[0] += a[1] + 1;
	}

	static void sortLevels() {
		sortedLevels = new ArrayList<Level>(levelsByName.values());
		sortedLevels.sort((l1, l2) -> {
			int result = Double.compare(l1.energy, l2.energy);
			// Equal energies are ordered by name, so the output order is fixed.
			return result != 0 ? result : l1.name.compareTo(l2.name);
		});
	}

	static void writeLevels() throws Exception {
		boolean tabDelimited = Params.getBoolean(Params.Names.TAB_DELIMITED_OUTPUT);
		boolean printCorrUnc = Params.getBoolean(Params.Names.PRINT_CORR_UNC);
		PrintStream out = new PrintStream(Params.getString(Params.Names.LEV_OUT_FILE_NAME));
		ArrayList<String> header = new ArrayList<String>();
		if (tabDelimited) {
			header.add("Level\tEnergy\tUnc");
			for (int i = 1; i <= uncertBases.size(); i++)
				header.add("B" + i);
			if (printCorrUnc)
				for (int i = 1; i <= Lines.maxGroupNo; i++)
					header.add("Dc" + i);
			header.add("N_lines\tComment");
		} else {
			// These minimums keep each header title within its column.
			setMinWidths("name", 6, "energyStr", 7, "uncertStr", 4, "relToBasesStr", 3, "corrUncStr", 4, "lineCount", 8);
			header.add(Level.widenTo("Level", widths.get("name")[0]));
			header.add(Level.widenTo("Energy", widths.get("energyStr")[0]));
			header.add(Level.widenTo("Unc", widths.get("uncertStr")[0]));
			for (int i = 1; i <= uncertBases.size(); i++)
				header.add(Level.widenTo("B" + i, widths.get("relToBasesStr")[0]));
			if (printCorrUnc)
				for (int i = 1; i <= Lines.maxGroupNo; i++)
					header.add(Level.widenTo("Dc" + i, widths.get("corrUncStr")[0]));
			header.add(Level.widenTo("N_lines", widths.get("lineCount")[0]) + "Comment");
		}
		out.println(String.join(tabDelimited ? "\t" : "", header));
		for (Level level: sortedLevels)
			level.writeLevel(out, widths, tabDelimited, printCorrUnc);
		out.close();
	}

	/**
	 * Widens the columns named in namesAndWidths to the widths that follow their names.
	 */
	private static void setMinWidths(Object... namesAndWidths) {
		for (int i = 0; i < namesAndWidths.length; i += 2) {
			int[] a = widths.computeIfAbsent((String)namesAndWidths[i], k -> new int[2]);
			a[0] = Math.max(a[0], (Integer)namesAndWidths[i + 1]);
		}
	}
}
