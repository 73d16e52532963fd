/*
 * Runs the whole program as a fixed sequence of steps: params, lines, correlation groups, weights,
 * fixed levels, groups, level rounding, single-line levels, line rounding, widths, sorting, then
 * writing levels and lines. Each step has its own try block. Any exception goes to logError, which
 * prints it and exits with status 1, so a failing step ends the run. Console output follows a
 * pattern: sayStarting prints a padded operation name and resets the progress and message lists,
 * showPercent draws marks, and sayDone completes the bar, prints the elapsed time and shows the
 * collected warnings and info.
 */
package com.m_v.lopt;

import java.util.ArrayList;
import java.util.Map;

// Run: java -classpath classes com.m_v.lopt.Lopt

public class Lopt {

	private static final boolean DEBUG = true;
	public static boolean groupAssertionsEnabled = false; // CORR.GROUP

	private static Params params;
	private static Lines lines;
	/**
	 * Start of the whole run, used for the total time at the end.
	 */
	private static long startTime;
	/**
	 * Start of the current operation, reset by sayStarting and read by showTime.
	 */
	private static long opStartTime;
	/**
	 * Last percentage already drawn by showPercent; sayStarting resets it to 0.
	 */
	private static int currPercent;

	public static void main(String[] args) {

        startTime = System.nanoTime();

// Read parameters -----------------------------------------------------------------        
		try {
			sayStarting("Loading params...");
			// Must come first, because every later step reads Params statically.
			params = Params.load(args);
			sayDone();
		} catch (Exception x) {
			logError(x);
		}
        
// Load data ====================================================================
        try {
        	say("Reading " + Params.getString(Params.Names.TRANS_INP_FILE_NAME) + "...");
			// A blank 31-character name, so the progress bar lines up with that of other
			// operations.
			sayStarting(String.format("%31s", ""));
			lines = Lines.load(params);
			sayDone();
        } catch (Exception x) {
	        logError(x);
    	} 
        
        try {
			Lines.fillCorrGroups(); // CORR.GROUP
        } catch (Exception x) {
        	logError(x);
        }
        
        try {
        	Lines.countAssgnd(); // CORR.GROUP
        } catch (Exception x) {
        	logError(x);
        }
    
// Read fixed levels
        try {
        	say("Reading " + Params.getString(Params.Names.FIXLEV_INP_FILE_NAME) + "...");
        	sayStarting(String.format("%31s", ""));
			Levels.loadFixedLevels(params);
			sayDone();
		} catch (Exception x) {
        	logError(x);
        }
        
        try {
			Levels.processGroups(); // CORR.GROUP
		} catch (Exception x) {
        	logError(x);
        }

        say(); // ---------------------------------------------
    
        try {
			sayStarting("Rounding levels...");
			Levels.roundLevels();
			sayDone();
        	
        } catch (Exception x) {
        	logError(x);
        }
        
		// The same list is passed first to adjustSingleLineLevels and then to
		// tuneSingleLineLevels.
		Lines slLines = new Lines();

        try {
			// Falls back to 25 if reading the parameter fails. The stack trace is printed but the
			// run continues.
			double roundThreshold = 25;
			try {
				roundThreshold = Params.getDouble(Params.Names.LEV_ROUND_THRESHOLD);
			} catch (Exception x) {
				x.printStackTrace();
			}
			Level.paramRoundThreshold = roundThreshold;
			Levels.adjustSingleLineLevels(slLines);
		} catch (Exception x) {
        	logError(x);
        }
        
        try {
	        if (Params.getBoolean(Params.Names.TUNE_SL_LEVELS))
	        	Levels.tuneSingleLineLevels(slLines);
		} catch (Exception x) {
        	logError(x);
        }
        
        try {
        	sayStarting("Rounding lines...");
        	Lines.roundLines();
			sayDone();
        } catch (Exception x) {
        	logError(x);
        }
        
        try {
        	if (!Params.getBoolean(Params.Names.TAB_DELIMITED_OUTPUT)) {
        		Levels.findWidths();
        		Lines.findWidths();
        		// Lines' energyStr entry becomes the same array object as Levels', so both outputs
        		// share one energy column width.
        		Lines.widths.put("energyStr", Levels.widths.get("energyStr"));
        	}
        } catch (Exception x) {
        	logError(x);
        }
        
        try {
        	Levels.sortLevels();
        } catch (Exception x) {
        	logError(x);
        }
        
        // ======= Output:
        
        try {
			sayStarting("Writing levels...");
			Levels.writeLevels();
			sayDone();
        } catch (Exception x) {
        	logError(x);
        }
        
        try {
        	// Must run before writeLines so that virtual lines are written last.
        	Lines.sortVirtLines();
        } catch (Exception x) {
        	logError(x);
        }

        try {
			sayStarting("Writing lines...");
			Lines.writeLines();
			sayDone();
        } catch (Exception x) {
        	logError(x);
        }

        pr();
        // "Total time - " is 13 characters long, so it is printed without dot padding.
        sayStarting("Total time - ", 13);
        prf("%5.3f s", (System.nanoTime() - startTime) / 1e9);
        pr("Bye!");
	}		
	
	static void addWarning(String warnText) {
		warnings.add(warnText);
	}
	static void addWarning(String... warnText) {
		for (String s: warnText)
			warnings.add(s);
	}
	
	static void showPercent(double percent) {
		// Rounds the value and clamps it to 0..100. The bar only moves forward, since marks are
		// drawn only while currPercent is below the target.
		final long percent1 = Math.min(Math.max(Math.round(percent), 0), 100);
		if (currPercent == 0 && percent1 != 0)
			System.out.print("+");
		while (currPercent < percent1) {
			// Draws one mark per 5%, with '+' at multiples of 25 and '-' otherwise. Going from 0
			// to 50 prints a leading '+', then '-' at 5, 10, 15 and 20, '+' at 25, '-' at 30 to
			// 45, and '+' at 50.
			if (++currPercent % 5 == 0) {
				if (currPercent % 25 == 0)
					System.out.print("+");
				else
					System.out.print("-");
			}
		}
	}
	
	public static void setErrMsg(String...errMsg) {
		// Replaces any earlier messages instead of appending to them.
		errMsgList = new ArrayList<String>();
		for (String s: errMsg)
			errMsgList.add(s);
	}

	public static Object getErrMsg() {
		return errMsgList;
	}

	static void addInfo(String infoText) {
		info.add(infoText);
	}
	private static ArrayList<String> warnings = new ArrayList<String>();
	private static ArrayList<String> info = new ArrayList<String>(); 
	/**
	 * Null until setErrMsg is called; logError handles both null and empty.
	 */
	private static ArrayList<String> errMsgList = null;

	private static String currentOpName;
	
	public static void sayStarting(String opName) {
		sayStarting(opName, 31);
	}

	public static void sayStarting(String opName, int nameLen) {
		currentOpName = opName;
		currPercent = 0;
		// Cleared so that sayDone reports only what was added during this operation.
		warnings.clear();
		info.clear();
		// Pads with dots, or truncates, to exactly nameLen characters. nameLen above the name's
		// length plus 40 throws StringIndexOutOfBoundsException.
		System.out.print((opName + "........................................").substring(0, nameLen));
		opStartTime = System.nanoTime();
	}
	
	static void showTime() {
		prf(" - Done (%5.3f s).", (System.nanoTime() - opStartTime) / 1e9);
	}
	
	public static void sayDone() {
		showPercent(100);
		showTime();
		boolean b = false;
		if (warnings.size() > 0) {
			b = true;
			pr("  ** Warnings:");
			for (String s: warnings)
				pr("     " + s);
		}
		if (info.size() > 0) {
			b = true;
			pr("   * Information:");
			for (String s: info)
				pr("     " + s);
		}
		// A blank line follows only if some warnings or info were printed.
		if (b)
			pr();
	}
	
	private static void logError(Exception x) {
		pr();
		pr(" *** Error:");
		
		if (errMsgList != null && errMsgList.size() !=0) {
			for (String s: errMsgList)
				pr("     " + s);
		} else 
			pr("     Unexpected error during " + currentOpName + ":");
		
        // The exception and its stack trace are shown when no message was set, or when the first
        // message starts with "unrecognized" or "unexpected", ignoring case.
        if (errMsgList == null || errMsgList.size() == 0 || errMsgList.get(0).matches("(?i:un(recogniz|expect)ed.*)")) {
        	pr("      " + x.toString());
        	for (StackTraceElement ste: x.getStackTrace())
        		pr("      at " + ste.toString());
        }
		
        System.exit(1);
	}

	private static void showParams(Params params) {
		for (Params.Names name: Params.Names.values()) {
			prf("%s = %s", name, Params.get(name));
		}
	}
	
	private static double sqr2(double x) {
		x = Math.abs(x);
		// Above roughly the square root of Double.MAX_VALUE the square would overflow, so a value
		// near the maximum is returned instead.
		if (x > 1.340780791e154)
			return 1.79769312951459E308;
		return x * x;
	}

	private static double sqr(double x) {
		x = x * x;
		// Overflow to infinity becomes Double.MAX_VALUE; NaN passes through unchanged.
		return Double.isInfinite(x) ? Double.MAX_VALUE: x;
	}

	private static void test() { // for debug
		
		prf("Max doble = %s", Double.MAX_VALUE);
		prf("Max sqrt = %s", Math.sqrt(Double.MAX_VALUE));
		double x = 1.34078079299e154;
		// Steps x across the overflow boundary to compare sqr with plain multiplication, then ends
		// the program.
		while (x < 1.340780793e154) {
			prf("x = %s, \tsqr = %s, \tx * x = %s", x, sqr(x), x * x);
			x += 1.e141;
		}
		pr("Bye!");
	    System.exit(0);
	}
	
	/**
	 * Used for debugging.
	 */
	static void printHash(String name, Map<String, int[]> hash) {
		
		say("Contents of " + name + ":");
		hash.keySet().stream().sorted().forEach(key -> {
			final int[] values = hash.get(key);
			prr(String.format("%16s", key) + ":");
			// Prints ten values per row, with continuation rows indented 16 spaces under the key.
			for (int i = 1; i <= values.length; i++) {
				prr(String.format(" %4s,", values[i - 1]));
				if (i % 10 == 0)
					prr(String.format("\n%16s", " "));
			}
			say();
		});
	}

	public static void showStack() {
		showStack(-1);
	}
	/**
	 * Used for debugging.
	 */
	public static void showStack(int depth) {
		final StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		// Index 0 is getStackTrace and index 1 is this method, so index 2 is the caller. When
		// called through showStack(), index 2 is that overload.
		pr(stack[2].toString());
		if (depth < 0)
			depth = stack.length - 2;
		// depth counts the caller frame plus the frames printed after it, so depth 3 prints two
		// "from" lines. A negative depth prints the whole stack.
		depth = Math.min(depth + 2, stack.length);
		for (int i = 3; i < depth; i++) {
			pr("  from " + stack[i]);
		}
	}
	
	public static void prf(String format, Object... params) {
		pr(String.format(format, params));
	}
	
	/**
	 * lf chooses between ending the line and staying on it.
	 */
	public static void prf(boolean lf, String format, Object... params) {
		if (lf)
			pr(String.format(format, params));
		else
			prr(String.format(format, params));
	}

	public static void exit() {
        System.exit(0);
	}
	
	public static void say() { 
		pr();
	}
	
	public static void say(String x) { 
		pr(x);
	}
	
	public static void say(Object x) {
		pr(x);
	}
	
	public static void sayf(String format, Object... args) { 
        pr(String.format(format, args));
	}

	public static void pr() {System.out.println();}
	
	public static void pr(boolean x) {System.out.println(x);}
	
	public static void pr(char x) {System.out.println(x);}
	
	public static void pr(char[] x) {System.out.println(x);}
	
	public static void pr(double x) {System.out.println(x);}
	
	public static void pr(float x) {System.out.println(x);}
	
	public static void pr(int x) {System.out.println(x);}
	
	public static void pr(long x) {System.out.println(x);}
	
	public static void pr(Object x) {System.out.println(x);}
	
	public static void pr(String x) {System.out.println(x);}

	public static void prr(String x) {System.out.print(x);}
}
