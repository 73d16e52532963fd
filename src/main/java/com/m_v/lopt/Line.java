package com.m_v.lopt;

import java.io.InvalidClassException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A transition between two levels: an observed line of the transitions file, or a virtual line
 * that ties a fixed level to its reference level.
 */
public class Line {

	static boolean paramTabDelimited;
	static boolean paramSkipLambdas;
	static boolean paramPrintCorrUnc;
	/**
	 * The smallest uncertainty (cm-1) of the fitted lines and of the fixed levels.
	 */
	static double minUncert = Double.MAX_VALUE;

	private static int wlFirstCol, wlLastCol, unitFirstCol, unitLastCol, uncFirstCol, uncLastCol,
		llFirstCol, llLastCol, ulFirstCol, intFirstCol, intLastCol, weightFirstCol, weightLastCol,
		flagsFirstCol, flagsLastCol;
	private static int lineCount;
	private static final String[] UNITS = {"A", "nm", "cm-1"};
	private static final Pattern GROUP_NO_PTRN = Pattern.compile("\\d+");

	int index;
	String upperLevelName;
	String lowerLevelName;
	Level upperLevel;
	Level lowerLevel;
	String comment = "";
	String flags = "";
	String unit = "cm-1";
	String obsWlInp; // the observed value as written
	double obsWl, obsWlUnc; // in the unit of the line
	double obsWn, obsWnUnc; // vacuum wavenumber, cm-1
	boolean inAir;
	double uncert; // the uncertainty in the fit, cm-1
	double weight = 1;
	int corrGroupNo; // 0 when the line is in no correlated group
	boolean flag_Virtual;
	boolean flag_Predict;
	double[] uncertList; // per correlated group, cm-1
	double calcWn, calcWnUnc;
	Level singleLineLevel; // the level that this line alone determines

	String obsWlStr = "_", obsWlUncStr = "_", obsWnStr = "_", obsWnUncStr = "_", calcWlAirStr = "_",
		calcWlVacStr = "_", calcWlUncStr = "_", calcWnStr, calcWnUncStr, dWStr = "_", dEStr = "_",
		flagStr, commentStr, weightStr;
	String[] corrUncStr;

	private Line() {
		// The index comes from one counter shared by all lines, virtual ones included. It is shown
		// 1-based in error messages.
		index = lineCount++;
	}

	Line(Level upper) {
		this();
		upperLevel = upper;
		upperLevelName = upper.name;
		lowerLevelName = "";
	}

	Line(Level upper, Level lower) {
		this(upper);
		lowerLevel = lower;
		lowerLevelName = lower.name;
		obsWn = upper.energy - lower.energy;
	}

	static void setParams(Params params) throws InvalidClassException {
		wlFirstCol = Params.getInt(Params.Names.WL_FIRST_COL);
		wlLastCol = Params.getInt(Params.Names.WL_LAST_COL);
		unitFirstCol = Params.getInt(Params.Names.UNIT_FIRST_COL);
		unitLastCol = Params.getInt(Params.Names.UNIT_LAST_COL);
		uncFirstCol = Params.getInt(Params.Names.UNC_FIRST_COL);
		uncLastCol = Params.getInt(Params.Names.UNC_LAST_COL);
		llFirstCol = Params.getInt(Params.Names.LL_FIRST_COL);
		llLastCol = Params.getInt(Params.Names.LL_LAST_COL);
		ulFirstCol = Params.getInt(Params.Names.UL_FIRST_COL);
		intFirstCol = Params.getInt(Params.Names.INT_FIRST_COL);
		intLastCol = Params.getInt(Params.Names.INT_LAST_COL);
		weightFirstCol = Params.getInt(Params.Names.WEIGHT_FIRST_COL);
		weightLastCol = Params.getInt(Params.Names.WEIGHT_LAST_COL);
		flagsFirstCol = Params.getInt(Params.Names.FLAGS_FIRST_COL);
		flagsLastCol = Params.getInt(Params.Names.FLAGS_LAST_COL);
		paramTabDelimited = Params.getBoolean(Params.Names.TAB_DELIMITED_OUTPUT);
		paramSkipLambdas = Params.getBoolean(Params.Names.SKIP_LAMBDAS);
		paramPrintCorrUnc = Params.getBoolean(Params.Names.PRINT_CORR_UNC);
	}

	/**
	 * The text in columns first to last (1-based, inclusive); empty for a field that is not given
	 * or lies past the end of the line.
	 */
	private static String field(String s, int first, int last) {
		if (first <= 0)
			return "";
		// For example, "abcdef" with the columns 3 to 10 gives "cdef". A first column of 0 or less
		// means the field is not given.
		return s.substring(Math.min(first - 1, s.length()), Math.min(last, s.length())).trim();
	}

	static Line parse(String s) {
		Line line = new Line();
		line.lowerLevelName = field(s, llFirstCol, llLastCol);
		// The upper level's field has the same width as the lower level's.
		line.upperLevelName = field(s, ulFirstCol, ulFirstCol + llLastCol - llFirstCol);
		line.comment = field(s, intFirstCol, intLastCol);
		line.flags = field(s, flagsFirstCol, flagsLastCol);
		line.flag_Predict = line.flags.contains("P");
		Matcher m = GROUP_NO_PTRN.matcher(line.flags);
		if (m.find()) {
			// The first run of digits in the flags is the correlated group number; for example,
			// "P12" gives 12. maxGroupNo sizes all the per-group arrays.
			line.corrGroupNo = Integer.parseInt(m.group());
			Lines.maxGroupNo = Math.max(Lines.maxGroupNo, line.corrGroupNo);
		}
		String weightStr = field(s, weightFirstCol, weightLastCol);
		// A predicted line weighs 0 whatever its weight column says.
		line.weight = line.flag_Predict ? 0 : weightStr.isEmpty() ? 1 : line.parseNumber(weightStr);
		String unitStr = field(s, unitFirstCol, unitLastCol);
		line.unit = null;
		for (String unit: UNITS)
			if (unit.equalsIgnoreCase(unitStr))
				line.unit = unit;
		// A predicted line keeps only its names, flags and unit, with A by default. No wavelength
		// or uncertainty is read for it.
		if (line.flag_Predict) {
			if (line.unit == null)
				line.unit = "A";
			return line;
		}
		if (line.unit == null)
			line.raiseError("Unknown unit", unitStr);
		line.obsWlInp = field(s, wlFirstCol, wlLastCol);
		line.obsWl = line.parseNumber(line.obsWlInp);
		String uncStr = field(s, uncFirstCol, uncLastCol);
		line.obsWlUnc = line.parseNumber(uncStr);
		// A zero uncertainty would make the weight 1/uncert^2 infinite.
		if (line.obsWlUnc == 0)
			line.raiseError("Zero uncertainty", uncStr);
		line.setObservedWn();
		line.uncert = line.obsWnUnc;
		if (line.weight > 0)
			minUncert = Math.min(minUncert, line.obsWnUnc);
		Lines.wlGroups.computeIfAbsent(line.obsWlInp + " " + unitStr, k -> new ArrayList<Line>()).add(line);
		return line;
	}

	private double parseNumber(String s) {
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException x) {
			raiseError("Not a number", s);
			return 0;
		}
	}

	private void raiseError(String errMsg, String value) {
		Lopt.setErrMsg(
			String.format("Error in the transitions file, line # %d: %s", index + 1, errMsg),
			"The value in the input file is '" + value + "'");
		throw new IllegalArgumentException(errMsg);
	}

	/**
	 * Vacuum wavenumber of the observed value; a wavelength between 2000 and 20000 A is in air.
	 */
	private void setObservedWn() {
		if (unit.equals("cm-1")) {
			obsWn = obsWl;
			obsWnUnc = obsWlUnc;
			return;
		}
		double wlA = obsWl * unitInA();
		// 2000 to 20000 A counts as air. For example, 5000 A is 20000 cm-1 in air; with n =
		// 1.000279 that is about 19994.4 cm-1 in vacuum.
		inAir = wlA >= 2000 && wlA <= 20000;
		obsWn = inAir ? airToVacuum(1e8 / wlA) : 1e8 / wlA;
		// The relative uncertainty is kept: dσ/σ = dλ/λ.
		obsWnUnc = obsWn * obsWlUnc / obsWl;
	}

	/**
	 * The length of the unit of the calculated wavelengths in angstroms: nm for a line given in
	 * nm, A for the others.
	 */
	private double unitInA() {
		return unit.equals("nm") ? 10 : 1;
	}

	/**
	 * Refractive index of standard air at the vacuum wavenumber wn (cm-1), by the five-term formula
	 * of E. R. Peck and K. Reeder, J. Opt. Soc. Am. 62, 958 (1972).
	 */
	static double refractiveIndex(double wn) {
		double sigma2 = Commons.sqr(wn * 1e-4); // (1/um)^2
		return 1 + 1e-8 * (8060.51 + 2480990 / (132.274 - sigma2) + 17455.7 / (39.32957 - sigma2));
	}

	/**
	 * The vacuum wavenumber of a line of air wavenumber wnAir: the index depends on the vacuum
	 * wavenumber, so it is found by iteration.
	 */
	static double airToVacuum(double wnAir) {
		double wn = wnAir;
		// n - 1 is about 3e-4, so each pass shrinks the error by roughly that factor, and five
		// passes are ample.
		for (int i = 0; i < 5; i++)
			wn = wnAir / refractiveIndex(wn);
		return wn;
	}

	boolean isFitted() {
		return !flag_Predict && (flag_Virtual || weight > 0);
	}

	/**
	 * An observed line assigned to several transitions is one observation shared among them.
	 */
	void correctWeight(double weightSum, int count) {
		if (count > 1) {
			// For example, a weight of 1 with a weightSum of 2 gives 0.5, and the uncertainty
			// grows by sqrt(2).
			weight /= weightSum;
			uncert /= Math.sqrt(weight);
		}
	}

	void addToCorrGroup(ArrayList<ArrayList<Line>> corrGroups, double[] groupUncerts) {
		if (corrGroupNo == 0 || !isFitted())
			return;
		corrGroups.get(corrGroupNo - 1).add(this);
		// The group's uncertainty is the smallest among its fitted lines, so groupUncerts must
		// start above any line's uncertainty.
		groupUncerts[corrGroupNo - 1] = Math.min(groupUncerts[corrGroupNo - 1], uncert);
	}

	void setUncert(double uncert) {
		this.uncert = uncert;
		obsWnUnc = uncert;
	}

	void replaceGround() {
		if (lowerLevel != null)
			return;
		lowerLevel = Levels.groundLevel;
		lowerLevelName = lowerLevel.name;
		lowerLevel.lines.add(this);
		// A virtual line to the ground level takes its wavenumber from the two energies.
		obsWn = upperLevel.energy - lowerLevel.energy;
	}

	/**
	 * The Ritz wavenumber from the rounded energies of the levels.
	 */
	private double roundedCalcWn() {
		return Double.parseDouble(upperLevel.energyStr) - Double.parseDouble(lowerLevel.energyStr);
	}

	/**
	 * Whether the observed value, as given, and the one calculated from the rounded energies differ
	 * by half a unit of its last digit at most.
	 */
	boolean agreesWithRoundedEnergies() {
		String given = obsWlInp != null ? obsWlInp : Level.round(obsWn, obsWnUnc);
		double wn = roundedCalcWn();
		// The calculated wavenumber is turned into the unit of the given value, through air when
		// the observation was in air.
		double calc = unit.equals("cm-1") ? wn : 1e8 / wn / unitInA() / (inAir ? refractiveIndex(wn) : 1);
		// The tolerance is half a unit in the last given place: "1234.56" allows 0.005. The factor
		// 1 + 1e-9 keeps an exact half from failing on float error.
		return Math.abs(Double.parseDouble(given) - calc) <= 0.5 * Math.pow(10, -Level.places(given)) * (1 + 1e-9);
	}

	void round() {
		double wn = roundedCalcWn();
		calcWnStr = Level.round(wn, calcWnUnc);
		calcWnUncStr = Level.roundUncert(calcWnUnc);
		double wlVac = 1e8 / wn / unitInA();
		double wlUnc = wlVac * calcWnUnc / wn;
		if (wn > 0) {
			calcWlVacStr = Level.round(wlVac, wlUnc);
			calcWlUncStr = Level.roundUncert(wlUnc);
			// 5000 to 50000 cm-1 is the same 2000 to 20000 A range that setObservedWn treats as
			// air.
			if (wn >= 5000 && wn <= 50000)
				calcWlAirStr = Level.round(wlVac / refractiveIndex(wn), wlUnc);
		}
		if (!flag_Predict) {
			obsWnStr = Level.round(obsWn, obsWnUnc);
			obsWnUncStr = Level.roundUncert(obsWnUnc);
			dEStr = roundDifference(obsWn - wn, obsWnStr, calcWnStr);
			if (unit.equals("cm-1")) {
				obsWlStr = obsWnStr;
				obsWlUncStr = obsWnUncStr;
				dWStr = dEStr;
			} else {
				obsWlStr = Level.round(obsWl, obsWlUnc);
				obsWlUncStr = Level.roundUncert(obsWlUnc);
				if (wn > 0)
					dWStr = roundDifference(obsWl - wlVac / (inAir ? refractiveIndex(wn) : 1), obsWlStr, calcWlVacStr);
			}
		}
		flagStr = flag_Virtual ? (flag_Predict ? "VP" : "V") : flags.isEmpty() ? "_" : flags;
		commentStr = comment.isEmpty() ? "_" : comment;
		weightStr = Commons.myFormat(weight, 3);
		corrUncStr = new String[Lines.maxGroupNo];
		for (int i = 0; i < Lines.maxGroupNo; i++)
			corrUncStr[i] = Level.roundTo(uncertList[i], -Level.places(calcWnUncStr));
	}

	/**
	 * A difference printed to the places of the more precise of its two terms.
	 */
	private static String roundDifference(double value, String term1, String term2) {
		return Level.roundTo(value, -Math.max(Level.places(term1), Level.places(term2)));
	}

	/**
	 * Records the characters of value before its decimal point in [0] and from the point on in [1];
	 * a text is not split.
	 */
	static void findWidth(HashMap<String, int[]> widths, String key, String value, boolean numeric) {
		int[] a = widths.computeIfAbsent(key, k -> new int[2]);
		// A text field is measured whole, in [0].
		int point = numeric ? value.indexOf('.') : -1;
		int before = point < 0 ? value.length() : point;
		a[0] = Math.max(a[0], before);
		a[1] = Math.max(a[1], value.length() - before);
	}

	void findWidth(HashMap<String, int[]> widths) {
		findWidth(widths, "comment", commentStr, false);
		findWidth(widths, "obsWlStr", obsWlStr, true);
		findWidth(widths, "obsWlUncStr", obsWlUncStr, true);
		findWidth(widths, "obsWnStr", obsWnStr, true);
		findWidth(widths, "obsWnUncStr", obsWnUncStr, true);
		findWidth(widths, "calcWlAirStr", calcWlAirStr, true);
		findWidth(widths, "calcWlVacStr", calcWlVacStr, true);
		findWidth(widths, "calcWlUncStr", calcWlUncStr, true);
		findWidth(widths, "calcWnStr", calcWnStr, true);
		findWidth(widths, "calcWnUncStr", calcWnUncStr, true);
		// The correlated uncertainties are printed in the columns of the wavenumber uncertainty.
		for (String s: corrUncStr)
			findWidth(widths, "calcWnUncStr", s, true);
		findWidth(widths, "dWStr", dWStr, true);
		findWidth(widths, "dEStr", dEStr, true);
		findWidth(widths, "flagStr", flagStr, false);
	}

	void writeLine(PrintStream out, HashMap<String, int[]> widths) {
		ArrayList<String> fields = new ArrayList<String>();
		boolean tab = paramTabDelimited;
		fields.add(tab ? commentStr : Level.widenTo(commentStr, widths.get("comment")[0] + 1));
		addColumns(fields, widths, "obsWlStr", obsWlStr, "obsWlUncStr", obsWlUncStr, "obsWnStr", obsWnStr,
			"obsWnUncStr", obsWnUncStr);
		if (!paramSkipLambdas)
			addColumns(fields, widths, "calcWlAirStr", calcWlAirStr, "calcWlVacStr", calcWlVacStr);
		// A "*" marks a line that alone determines a level.
		fields.add(singleLineLevel == null ? (tab ? "" : "  ") : (tab ? "*" : "* "));
		if (!paramSkipLambdas)
			addColumns(fields, widths, "calcWlUncStr", calcWlUncStr);
		addColumns(fields, widths, "calcWnStr", calcWnStr, "calcWnUncStr", calcWnUncStr);
		if (!paramSkipLambdas)
			addColumns(fields, widths, "dWStr", dWStr);
		addColumns(fields, widths, "dEStr", dEStr);
		if (tab) {
			fields.add(lowerLevelName);
			fields.add(upperLevelName);
			fields.add(lowerLevel.energyStr);
			fields.add(upperLevel.energyStr);
			fields.add(flagStr);
			fields.add(weightStr);
			fields.add(unit);
		} else {
			// The name width comes from the level widths, so Levels.findWidths must run before the
			// lines are written.
			int nameWidth = Levels.widths.get("name")[0];
			int[] energyWidth = widths.get("energyStr");
			fields.add(Level.widenTo(lowerLevelName, nameWidth) + " - " + Level.widenTo(upperLevelName, nameWidth + 1));
			fields.add(Level.alignPoint(lowerLevel.energyStr, energyWidth[0], energyWidth[1]) + "- "
				+ Level.alignPoint(upperLevel.energyStr, energyWidth[0], energyWidth[1]));
			fields.add(Level.widenTo(flagStr, widths.get("flagStr")[0]));
			// Weight and unit have fixed widths.
			fields.add(Level.widenTo(weightStr, 7));
			fields.add(Level.widenTo(unit, 4));
		}
		if (paramPrintCorrUnc)
			for (String s: corrUncStr)
				addColumns(fields, widths, "calcWnUncStr", s);
		out.println(String.join(tab ? "\t" : "", fields).stripTrailing());
	}

	/**
	 * Adds the values that follow their width keys in keysAndValues, lined up on the point.
	 */
	private static void addColumns(ArrayList<String> fields, HashMap<String, int[]> widths, String... keysAndValues) {
		for (int i = 0; i < keysAndValues.length; i += 2)
			fields.add(Level.column(keysAndValues[i + 1], widths.get(keysAndValues[i]), paramTabDelimited));
	}

	void printLine() {
		Lopt.prf("%-16s - %-16s %16.6f %12.6f %16.6f %12.6f %s", lowerLevelName, upperLevelName, obsWn, uncert,
			calcWn, calcWnUnc, flag_Virtual ? "V" : flags);
	}

	void printRoundedLine() {
		Lopt.prf("%-16s - %-16s %16s %12s %16s %12s %s", lowerLevelName, upperLevelName, obsWnStr, obsWnUncStr,
			calcWnStr, calcWnUncStr, flagStr);
	}
}
