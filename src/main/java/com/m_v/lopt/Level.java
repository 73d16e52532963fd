package com.m_v.lopt;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * An energy level: its fitted energy and uncertainties, the lines it takes part in, and the
 * rounded strings that are written out.
 */
public class Level {

	static double paramRoundThreshold = 25;

	String name;
	double energy;
	double uncert;
	boolean isFree;
	Levels.LevelGroup group;
	int groupNo;
	double[] uncertRelToBases; // per base level, null when the level is in no base level's group
	double[] uncertList; // per correlated line group
	ArrayList<Line> lines = new ArrayList<Line>();
	int lineCount; // the fitted lines, real and virtual, that determine the level
	int extraDigits; // added by tuneSingleLineLevels
	private int basePlaces; // places of the energy rounded by its uncertainty
	private int fixStatus; // 0 free, 1 fixed by the user, 2 fixed by the program

	String energyStr;
	String uncertStr;
	String[] relToBasesStr;
	String[] corrUncStr;

	Level(String name) {
		this.name = name;
	}

	static Level createIsolated(String name, double energy, double uncert) {
		Level level = Levels.addLevel(name);
		level.energy = energy;
		level.uncert = uncert;
		level.uncertList = new double[Lines.maxGroupNo];
		return level;
	}

	boolean isFixed() {
		return fixStatus != 0;
	}

	void setFixed(int fixStatus) {
		this.fixStatus = fixStatus;
	}

	Levels.LevelGroup getGroup() {
		return group;
	}

	/**
	 * The decimal place 10^k to which a value of uncertainty uncert is rounded: uncert / 10^k lies
	 * in (threshold / 10, threshold].
	 */
	static int roundingPower(double uncert) {
		// With a threshold of 25 and an uncertainty of 0.0034: log10(1.36e-4) = -3.87, which gives
		// the power -3 and 3.4 units. The -1e-9 keeps an exact quotient such as 25/25 at the power
		// 0 despite floating-point noise.
		return (int)Math.ceil(Math.log10(Math.abs(uncert) / paramRoundThreshold) - 1e-9);
	}

	/**
	 * The value rounded to 10^power; a power above 0 leaves no places after the point.
	 */
	static String roundTo(double value, int power) {
		// A negative scale rounds left of the point: 1234.5 at the power 1 gives "1230".
		return new BigDecimal(value).setScale(-power, RoundingMode.HALF_UP).toPlainString();
	}

	/**
	 * The value rounded by its uncertainty; with a zero uncertainty it keeps the digits it has.
	 */
	static String round(double value, double uncert) {
		// valueOf goes through the shortest decimal string of the double, so the digits as entered
		// are kept.
		if (uncert == 0 || Double.isNaN(uncert))
			return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
		return roundTo(value, roundingPower(uncert));
	}

	/**
	 * An uncertainty rounded by itself.
	 */
	static String roundUncert(double uncert) {
		return round(uncert, uncert);
	}

	static int places(String value) {
		int point = value.indexOf('.');
		// "12.340" gives 3; a value without a point gives 0.
		return point < 0 ? 0 : value.length() - point - 1;
	}

	void round() {
		energyStr = round(energy, uncert);
		basePlaces = places(energyStr);
		uncertStr = roundUncert(uncert);
		int nBases = Levels.uncertBases.size();
		relToBasesStr = new String[nBases];
		for (int i = 0; i < nBases; i++) {
			// A base level shows its own label, not a value.
			if (Levels.uncertBases.get(i) == this)
				relToBasesStr[i] = "B" + (i + 1);
			else if (uncertRelToBases == null)
				relToBasesStr[i] = "_";
			else
				relToBasesStr[i] = roundUncert(uncertRelToBases[i]);
		}
		corrUncStr = new String[Lines.maxGroupNo];
		for (int i = 0; i < Lines.maxGroupNo; i++)
			corrUncStr[i] = roundTo(uncertList[i], -places(uncertStr));
	}

	/**
	 * Sets the rounded energy so that the Ritz wavenumber of line from the rounded energies is its
	 * observed wavenumber as rounded, with extraDigits more places.
	 */
	void adjustTo(Line line) {
		String obsWnStr = Level.round(line.obsWn, line.obsWnUnc);
		Level other = line.upperLevel == this ? line.lowerLevel : line.upperLevel;
		// The most places among the three strings, plus extraDigits. For example, 3, 4 and 2 with
		// extraDigits 1 give 5.
		int places = Math.max(Math.max(basePlaces, places(obsWnStr)), places(other.energyStr)) + extraDigits;
		double obsWn = new BigDecimal(line.obsWn).setScale(places, RoundingMode.HALF_UP).doubleValue();
		double otherEnergy = Double.parseDouble(other.energyStr);
		energyStr = roundTo(line.upperLevel == this ? otherEnergy + obsWn : otherEnergy - obsWn, -places);
	}

	void findWidth(HashMap<String, int[]> widths) {
		Line.findWidth(widths, "name", name, false);
		Line.findWidth(widths, "energyStr", energyStr, true);
		Line.findWidth(widths, "uncertStr", uncertStr, true);
		for (String s: relToBasesStr)
			Line.findWidth(widths, "relToBasesStr", s, true);
		for (String s: corrUncStr)
			Line.findWidth(widths, "corrUncStr", s, true);
		Line.findWidth(widths, "lineCount", "" + lineCount, false);
	}

	String comment() {
		return fixStatus == 1 ? "fixed by user" : fixStatus == 2 ? "fixed by program" : "";
	}

	/**
	 * The value in a column of width w0 (a space to the next column included), lined up on its
	 * decimal point with w1 places (the point included) after it.
	 */
	static String alignPoint(String value, int w0, int w1) {
		int point = value.indexOf('.');
		int after = point < 0 ? 0 : value.length() - point;
		String s = value + " ".repeat(Math.max(0, w1 - after));
		// w0 counts the trailing space, hence the -1.
		return " ".repeat(Math.max(0, w0 - 1 - s.length())) + s + " ";
	}

	static String widenTo(String value, int width) {
		return value + " ".repeat(Math.max(0, width - value.length()));
	}

	void writeLevel(java.io.PrintStream out, HashMap<String, int[]> widths, boolean tabDelimited, boolean printCorrUnc) {
		ArrayList<String> fields = new ArrayList<String>();
		fields.add(tabDelimited ? name : widenTo(name, widths.get("name")[0]));
		fields.add(column(energyStr, widths.get("energyStr"), tabDelimited));
		fields.add(column(uncertStr, widths.get("uncertStr"), tabDelimited));
		for (String s: relToBasesStr)
			fields.add(column(s, widths.get("relToBasesStr"), tabDelimited));
		if (printCorrUnc)
			for (String s: corrUncStr)
				fields.add(column(s, widths.get("corrUncStr"), tabDelimited));
		fields.add(tabDelimited ? "" + lineCount : widenTo("" + lineCount, widths.get("lineCount")[0]));
		fields.add(comment());
		String row = String.join(tabDelimited ? "\t" : "", fields);
		out.println(tabDelimited ? row : row.stripTrailing());
	}

	static String column(String value, int[] width, boolean tabDelimited) {
		return tabDelimited ? value : alignPoint(value, width[0], width[1]);
	}
}
