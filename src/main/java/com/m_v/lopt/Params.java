/*
 * Reads the run parameters from a text file into a static EnumMap and hands them out through typed
 * getters. load takes the file name from the first argument, or lopt.par if there is none. It
 * parses each 'NAME = value' line into the type declared on its Names constant, then fills in
 * defaults and rejects any mandatory parameter still absent. Each error is reported twice: its
 * text goes to Lopt.setErrMsg, and then an exception ends the load. load must run before any
 * getter, because the map starts empty.
 */
package com.m_v.lopt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InvalidClassException;
import java.util.EnumMap;

/**
 * The run parameters, read from a file of "NAME = value" lines; text after ';' is a comment.
 * The values are kept in static fields, as the other classes read them from anywhere.
 */
public class Params {

	/**
	 * Each constant carries the Java type its value is parsed into and a default value; a null
	 * default makes the parameter mandatory, so load fails if the file lacks it.
	 */
	enum Names {
		TRANS_INP_FILE_NAME(String.class, null),
		FIXLEV_INP_FILE_NAME(String.class, null),
		LEV_OUT_FILE_NAME(String.class, null),
		TRANS_OUT_FILE_NAME(String.class, null),
		WL_FIRST_COL(Integer.class, null),
		WL_LAST_COL(Integer.class, null),
		UNIT_FIRST_COL(Integer.class, null),
		UNIT_LAST_COL(Integer.class, null),
		UNC_FIRST_COL(Integer.class, null),
		UNC_LAST_COL(Integer.class, null),
		LL_FIRST_COL(Integer.class, null),
		LL_LAST_COL(Integer.class, null),
		UL_FIRST_COL(Integer.class, null),
		// Optional fields: 0 means that the field is not in the file.
		INT_FIRST_COL(Integer.class, 0),
		INT_LAST_COL(Integer.class, 0),
		WEIGHT_FIRST_COL(Integer.class, 0),
		WEIGHT_LAST_COL(Integer.class, 0),
		FLAGS_FIRST_COL(Integer.class, 0),
		FLAGS_LAST_COL(Integer.class, 0),
		TAB_DELIMITED_OUTPUT(Boolean.class, false),
		SKIP_LAMBDAS(Boolean.class, false),
		PRINT_CORR_UNC(Boolean.class, false),
		TUNE_SL_LEVELS(Boolean.class, true),
		DIVIDE_GROUPS(Boolean.class, false),
		LEV_ROUND_THRESHOLD(Double.class, 25.0);

		final Class<?> type;
		final Object defaultValue; // null for a mandatory parameter

		Names(Class<?> type, Object defaultValue) {
			this.type = type;
			this.defaultValue = defaultValue;
		}
	}

	/**
	 * Shared by all static accessors; load clears it first, so a second load does not keep values
	 * from an earlier file.
	 */
	private static EnumMap<Names, Object> values = new EnumMap<Names, Object>(Names.class);

	static Params load(String[] args) throws IOException {
		String fileName = args.length > 0 ? args[0] : "lopt.par";
		File file = new File(fileName);
		if (!file.exists() || !file.isFile()) {
			Lopt.setErrMsg("Parameter file '" + fileName + "' not found");
			throw new FileNotFoundException(fileName);
		}
		values.clear();
		try (BufferedReader inp = new BufferedReader(new FileReader(file))) {
			int lineNo = 0;
			for (String s = inp.readLine(); s != null; s = inp.readLine()) {
				lineNo++;
				// Strips everything from the first ';' onward before trimming, so a line holding
				// only a comment or spaces becomes empty and is skipped.
				s = s.replaceAll(";.*", "").trim();
				if (s.isEmpty())
					continue;
				int eq = s.indexOf('=');
				// A line without '=' still yields a name here, so the error message below can
				// quote it.
				String name = (eq < 0 ? s : s.substring(0, eq)).trim();
				Names key = null;
				for (Names n: Names.values())
					if (n.name().equals(name))
						key = n;
				// raiseError always throws, so the put below runs only with a known key and an '='
				// present; a name given twice keeps its later value.
				if (key == null || eq < 0)
					raiseError(String.format("Unknown parameter '%s' in %s, line %d", name, fileName, lineNo));
				values.put(key, parseValue(key, s.substring(eq + 1).trim()));
			}
		}
		// For example, a file without TUNE_SL_LEVELS gets true, while a file without WL_FIRST_COL
		// ends the load with an error.
		for (Names n: Names.values())
			if (!values.containsKey(n)) {
				if (n.defaultValue == null)
					raiseError(String.format("Parameter %s is missing in %s", n, fileName));
				values.put(n, n.defaultValue);
			}
		// The instance holds no data; callers read through the static getters.
		return new Params();
	}

	/**
	 * Integer.valueOf and Double.valueOf throw NumberFormatException, a subclass of
	 * IllegalArgumentException, so one catch serves them and the explicit throw for a Boolean
	 * other than Y or N in any case; String values are returned as given, even when empty.
	 */
	private static Object parseValue(Names name, String value) {
		try {
			if (name.type == Integer.class)
				return Integer.valueOf(value);
			if (name.type == Double.class)
				return Double.valueOf(value);
			if (name.type == Boolean.class) {
				if (value.equalsIgnoreCase("Y") || value.equalsIgnoreCase("N"))
					return value.equalsIgnoreCase("Y");
				throw new IllegalArgumentException();
			}
			return value;
		} catch (IllegalArgumentException x) {
			String typeName = name.type == Boolean.class ? "Y or N" : name.type == Integer.class ? "an integer" : "a number";
			raiseError(String.format("Parameter %s must be %s; the value is '%s'", name, typeName, value));
			// Never reached, since raiseError throws; it only satisfies the compiler.
			return null;
		}
	}

	private static void raiseError(String errMsg) {
		Lopt.setErrMsg(errMsg);
		throw new IllegalArgumentException(errMsg);
	}

	/**
	 * Compares the requested type with the declared one, so that getInt on a Boolean parameter
	 * fails with InvalidClassException rather than a ClassCastException.
	 */
	private static Object get(Names name, Class<?> type) throws InvalidClassException {
		if (name.type != type)
			throw new InvalidClassException(name + " is not of type " + type.getSimpleName());
		return values.get(name);
	}

	static Object get(Names name) {
		return values.get(name);
	}

	static String getString(Names name) throws InvalidClassException {
		return (String)get(name, String.class);
	}

	/**
	 * Before load fills the map, the lookup returns null and the unboxing throws
	 * NullPointerException.
	 */
	static int getInt(Names name) throws InvalidClassException {
		return (Integer)get(name, Integer.class);
	}

	static double getDouble(Names name) throws InvalidClassException {
		return (Double)get(name, Double.class);
	}

	static boolean getBoolean(Names name) throws InvalidClassException {
		return (Boolean)get(name, Boolean.class);
	}

	/**
	 * Lets code override a Boolean parameter after load; the type check runs first, so a name that
	 * is not Boolean leaves the map unchanged.
	 */
	static void setBoolean(Names name, boolean value) throws InvalidClassException {
		get(name, Boolean.class);
		values.put(name, value);
	}
}
