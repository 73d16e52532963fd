/*
 * Loads transition lines from the input file named in the params into one static list, parsing
 * each text line with Line.parse, and hands the result to Levels.buildGroups. Lopt then calls the
 * other static methods in a fixed order: correlation groups, weight correction, rounding, width
 * measuring, moving virtual lines to the end, and writing. The static fields (lines, widths,
 * corrGroups, groupUncerts, maxGroupNo) are the state shared between these steps. load must run
 * first. In fixed-width mode findWidths must run before writeLines.
 */
package com.m_v.lopt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class Lines extends ArrayList<Line> {
	
	 	/**
	 	 * Stays null unless distributeByCorrGroups runs with maxGroupNo > 0, so readers must check
	 	 * maxGroupNo first, as printCorrGroups does.
	 	 */
	 	static ArrayList<ArrayList<Line>> corrGroups = null; // CORR.GROUP
	    static int maxGroupNo; // CORR.GROUP
	    
	    /**
	     * The single instance built by load; every static method here works on it.
	     */
	    static Lines lines;
	    static HashMap<String, ArrayList<Line>> wlGroups = new HashMap<>();
	    /**
	     * One slot per correlation group, indexed like corrGroups.
	     */
	    static double[] groupUncerts;
	
	static Lines load(Params params) throws IOException {
		// Set before parsing so that Line.parse sees the current parameters.
		Line.setParams(params);
	//  Parse input file line by line
		BufferedReader inpLines = null;
		String fileName = "";
		try {
			fileName = Params.getString(Params.Names.TRANS_INP_FILE_NAME);
			
			lines = new Lines();
			
			File file = new File(fileName);
			// Thrown here so that the catch below records the message for Lopt.logError before
			// rethrowing.
			if (!file.exists() || !file.isFile() )
				throw new FileNotFoundException("File '" + fileName +"' not found");
			inpLines = new BufferedReader(new FileReader(file));
			long fileSize = file.length();
			long filePos = 0;
			long nextPosToReport = 0;
			int reportCount = 0;
			
		    String s = inpLines.readLine();
	    
		    while ( s != null ) {
	    	  
		    	Line line = Line.parse(s);
		    	lines.add(line);
	    	      
		    	// Approximates the byte offset as the line's length in the default charset plus
		    	// one newline byte, so files with CRLF line ends count one byte short per line.
		    	filePos += s.getBytes().length + 1;
		    	if (filePos>=nextPosToReport) {
		    		// Reading fills only the first half of the progress bar.
		    		Lopt.showPercent(50.0 * filePos / fileSize);
		    		reportCount ++;
		    		// Reports come at each 5% of the file size. For a 1000-byte file, after the
		    		// first report the next is due at byte 50, which shows as 2.5%. An empty file
		    		// never enters the loop, so fileSize 0 is never divided by.
		    		nextPosToReport = Math.round(5.0 * reportCount * fileSize / 100);
		    	}
	    	
		    	s = inpLines.readLine();
		    }
		    Levels.buildGroups(lines);
			Lopt.addInfo(lines.size() + " lines.");
	    	Lopt.showPercent(100);
	    	return lines;
		} catch (FileNotFoundException x) {
			Lopt.setErrMsg(x.getMessage());
			throw x;
		} finally {
			// If the file was missing, inpLines is still null and the resulting exception is
			// swallowed here.
			try { inpLines.close(); } catch (Exception e) {}
		}
	}

	static void fillCorrGroups() { // CORR.GROUP
		distributeByCorrGroups();
		Levels.initUncertLists();
	}
	
	/**
	 * Works on each wlGroups entry in two passes, because every line needs the group's complete
	 * totals. Weights at or below 1e-40 count as zero and are skipped in both passes. Example:
	 * weights 1, 0 and 3 give weightSum 4 and count 2, and the zero-weight line is left unchanged.
	 */
	public static void countAssgnd() {
		for (ArrayList<Line> wlGroup: wlGroups.values()) {
			double weightSum = 0;
			int count = 0;
			for (Line line: wlGroup)
				if (line.weight > 1.e-40) { 
					weightSum += line.weight;
					count ++;
				}
			for (Line line: wlGroup)
				if (line.weight > 1.e-40) {
					line.correctWeight(weightSum, count);
				}
		}
	}
	
	/**
	 * If maxGroupNo > 0, distributes the lines to corrGroups and fills groupUncerts
	 */
	public static void distributeByCorrGroups() {
	    if (maxGroupNo > 0) {
	    	corrGroups = new ArrayList<ArrayList<Line>>();
	    	for (int i = 0; i < maxGroupNo; i++)
	    		corrGroups.add(new ArrayList<Line>());
	    	groupUncerts = new double[maxGroupNo];
	    	// Every slot starts at Double.MAX_VALUE before any line is added.
	    	Arrays.fill(groupUncerts, Double.MAX_VALUE);
		    for (Line line: lines)
		        line.addToCorrGroup(corrGroups, groupUncerts);
	    }
	}
	
	/**
	 * Rounds each line in 'lines'
	 */
	public static void roundLines() {
		lines.forEach(l -> {
			// Progress is updated only on every 20th index to limit console output.
			if (l.index % 20 == 0)
				Lopt.showPercent(100.0 * l.index / lines.size());
			l.round();
		});
	}

	/**
	 * Maps a field name to its column widths. Slot 0 is the column width, and slot 1 of
	 * calcWnUncStr is also passed to Level.alignPoint.
	 */
	static HashMap<String, int[]> widths = new HashMap<String, int[]>();
	
	public static void findWidths() {
		lines.forEach(l -> { l.findWidth(widths); } );
		calcFullWidths();
	}
	
	private static void calcFullWidths() {
		Levels.calcFullWidths(widths);
	}
	
	private static String widenTo (String value, int width) {
		return Level.widenTo(value, width);
	}
	
	public static void sortVirtLines () {
		List<Line> virtLines = new Lines();
	    
		// Removal goes through the iterator to avoid ConcurrentModificationException while
		// scanning.
		Iterator<Line> iter = lines.iterator();
		while (iter.hasNext()) {
			Line line = iter.next();
			if (line.flag_Virtual) {
				virtLines.add(line);
				iter.remove();
			}
		} 
		
		virtLines.sort((l1, l2) -> {
			// Orders by the numeric value of calcWnStr, then by upper level name, then by lower
			// level name. calcWnStr must parse as a double, or NumberFormatException is thrown.
			int result = Double.compare(Double.parseDouble(l1.calcWnStr), Double.parseDouble(l2.calcWnStr));
			if (result == 0)
				result = l1.upperLevelName.compareTo(l2.upperLevelName);
			return result != 0 ? result : l1.lowerLevelName.compareTo(l2.lowerLevelName);
		});
		// Virtual lines end up after all other lines, which keep their original order.
		lines.addAll(virtLines);
	}
	
	public static void writeLines() throws Exception {
		
		PrintStream outFile = new PrintStream(Params.getString(Params.Names.TRANS_OUT_FILE_NAME));
		
		boolean tabDelimited = Line.paramTabDelimited;
		boolean printCorrUnc = Line.paramPrintCorrUnc;
		boolean skipLambdas = Line.paramSkipLambdas;
		
		// In tab-delimited mode findWidths is skipped and widths may lack these keys, so
		// setMinWidth also creates them. Because Lopt stores Levels' energyStr array in this map,
		// the minimum for energyStr also changes Levels.widths.
		setMinWidth("comment", 5);
		setMinWidth("obsWlStr", 6);
		setMinWidth("obsWlUncStr", 7);
		setMinWidth("obsWnStr", 4);
		setMinWidth("obsWnUncStr", 7);
		setMinWidth("calcWlAirStr", 8);
		setMinWidth("calcWlVacStr", 8);
		setMinWidth("calcWlUncStr", 7);
		setMinWidth("calcWnStr", 5);
		setMinWidth("calcWnUncStr", 7);
		setMinWidth("energyStr", 3);
		setMinWidth("dWStr", 6);
		setMinWidth("dEStr", 6);
		setMinWidth("flagStr", 2);
		// The flag column gets one more character on top of its measured or minimum width. The get
		// cannot return null because setMinWidth just created the entry.
		widths.get("flagStr")[0]++;
	    
		StringBuilder sb = new StringBuilder();
		if (tabDelimited) {
			sb.append("Iobs\tW_obs\tuncW_o\twn_o\tuncWnO\t");
			if (!skipLambdas) sb.append("W_c_air\tW_c_vac\t");
			sb.append("S\t");
			if (!skipLambdas) sb.append("uncW_c\t");
			sb.append("Wn_c\tuncWnC\t");
			if (!skipLambdas) sb.append("dWO-C\t");
			sb.append("dEO-C\tL1\tL2\tE1\tE2\tF\tWeight\tUnit");
			if (printCorrUnc) {
				// Adds one Dc column per correlation group, numbered from 1.
				for (int i = 0; i < maxGroupNo; i++)
					sb.append("\tDc" + (i + 1));
			}
		} else {
			sb.append(
				widenTo("Iobs", widths.get("comment")[0] + 1) +
				widenTo("W_obs", widths.get("obsWlStr")[0]) +
				widenTo("uncW_o", widths.get("obsWlUncStr")[0]) +
				widenTo("wn_o", widths.get("obsWnStr")[0]) +
				widenTo("uncWnO", widths.get("obsWnUncStr")[0])
			);
			if (!skipLambdas)
				sb.append(
					widenTo("W_c_air", widths.get("calcWlAirStr")[0]) +
					widenTo("W_c_vac", widths.get("calcWlVacStr")[0])
				);
			sb.append("S ");
			if (!skipLambdas)
				sb.append(widenTo("uncW_c", widths.get("calcWlUncStr")[0]));
			sb.append(
				widenTo("Wn_c", widths.get("calcWnStr")[0]) +
				widenTo("uncWnC", widths.get("calcWnUncStr")[0])
			);
			if (!skipLambdas) sb.append(widenTo("dWO-C", widths.get("dWStr")[0]));
			// Level name columns take their width from Levels.widths, so Levels.findWidths must
			// have run in fixed-width mode.
			sb.append(widenTo("dEO-C", widths.get("dEStr")[0]) + 
				widenTo("L1", Levels.widths.get("name")[0]) + " - " +
				widenTo("L2", Levels.widths.get("name")[0] + 1) + widenTo("E1", widths.get("energyStr")[0]) +
				"- " + widenTo("E2", widths.get("energyStr")[0]) +
				widenTo("F", widths.get("flagStr")[0]) +
				"Weight Unit"
			);
			if (printCorrUnc) {
				// Both slots of the calcWnUncStr width feed Level.alignPoint for the Dc headers.
				int[] a = widths.get("calcWnUncStr");
				int w0 = a[0];
				int w1 = a[1];
				for (int i = 0; i < maxGroupNo; i++)
					sb.append(Level.alignPoint("Dc" + (i + 1), w0, w1));
			}
		}
		String header = sb.toString();
	    outFile.println(header);
	    
	    lines.forEach(l -> {
	    	if (l.index % 20 == 0)
				Lopt.showPercent(100.0 * l.index / lines.size());
	    	l.writeLine(outFile, widths);
	    });
	    outFile.close();
	}
	
	private static void setMinWidth(String name, int width) {
		int[] a = widths.get(name);
		if (a == null) {
			a = new int[2];
			widths.put(name, a);
		}
		// The length check keeps zero-length arrays from causing an index error.
		if (a.length > 0)
			a[0] = Math.max(a[0], width);
	}
	
	public static void printCorrGroups() {
	    Lopt.pr("\nprintGroups");
	    Lopt.pr("maxGroupNo == " + maxGroupNo);
	    // Returns early because corrGroups is null when there are no groups.
	    if (maxGroupNo == 0)
	    	return;
	    int i = 1;
	    for (ArrayList<Line> group: corrGroups) {
	    	Lopt.prf("  Group %d", i++);
	    	for (Line line: group)
	    		Lopt.prf("    '%-22s' -> '%-22s'", line.upperLevelName, line.lowerLevelName);
	    }
	    Lopt.pr("Uncerts:");
	    for (int i1 = 0; i1 < maxGroupNo; i1++)
	    	Lopt.prf("   %d: %s", i1 + 1, groupUncerts[i1]);
	}
	
	public static void printLines() {
		Lopt.pr("printLines:");
		printLines(Lines.lines);
	}
	
	public static void printLines(Lines sourceLines) {
		// ArrayList.clone is a shallow copy, so sorting it leaves the order of the static list
		// untouched while sharing the same Line objects.
		Lines lines = (Lines)sourceLines.clone();
		lines.sort((l1, l2) -> {
			int result = l1.upperLevelName.compareTo(l2.upperLevelName);
			return result == 0 ? l1.lowerLevelName.compareTo(l2.lowerLevelName) : result;
		});
		lines.forEach(l -> l.printLine());
	}
	public static void printLinesUnsorted(Lines lines) {
		lines.forEach(l -> l.printLine());
	}
	public static void printRoundedLines(Lines sourceLines) {
		Lines lines = (Lines)sourceLines.clone();
		lines.sort((l1, l2) -> {
			int result = l1.upperLevelName.compareTo(l2.upperLevelName);
			return result == 0 ? l1.lowerLevelName.compareTo(l2.lowerLevelName) : result;
		});
		lines.forEach(l -> l.printRoundedLine());
	}

	public static void say(Object o) {
		Lopt.pr(o);
	}
	
	public static void say() {
		Lopt.pr();
	}
	
	public static void sayf(String format, Object...args) {
		say(String.format(format, args));
	}

}
