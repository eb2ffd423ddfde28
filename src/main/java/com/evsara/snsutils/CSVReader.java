/*
 * Turns delimited text into a JSONObject whose keys are the first field of each row and whose
 * values map the header names to that row's fields.
 */
package com.evsara.snsutils;

import java.io.BufferedReader;
import java.io.Reader;

import org.json.JSONObject;

public class CSVReader {
	// The first line names the columns; each further line becomes a record keyed by its first column.
	public static JSONObject readCSVFileIntoDictionary(Reader reader, char separator) throws Exception {
		BufferedReader in = new BufferedReader(reader);
		JSONObject dict = new JSONObject();
		String sep = java.util.regex.Pattern.quote(String.valueOf(separator));
		String line = in.readLine();
		if (line == null) {
			return dict;
		}
		// The split limit of -1 keeps trailing empty fields, so "a,b," yields three values;
		// quoting the separator makes characters such as | or . split literally.
		String[] columns = line.trim().split(sep, -1);
		while ((line = in.readLine()) != null) {
			if (line.trim().length() == 0) {
				continue;
			}
			String[] values = line.trim().split(sep, -1);
			JSONObject record = new JSONObject();
			// Fields beyond the header are dropped, short rows get fewer keys, and a later row
			// with the same first field replaces the earlier one.
			for (int i = 0; i < columns.length && i < values.length; i++) {
				record.put(columns[i], values[i]);
			}
			dict.put(values[0], record);
		}
		return dict;
	}
}
