/*
 * Loads a comma-separated data table from a file or a string and answers typed lookups on it. The
 * first line must be the header TDF1.0, the second the column type codes (d, s, f or v), the third
 * the column names, and each later line is one record. LoadFile and LoadFromStr both hand a reader
 * to ParseData, which buffers every line and calls Parse; Parse refills the three vectors that the
 * key searches and getters read afterwards. Records that fail to parse or have the wrong element
 * count are dropped, so row indexes count accepted records only.
 */
package com.evtalix.h5qp.gtea.tools;

import com.evtalix.h5qp.gtea.utils.ComFunc;
import com.evtalix.h5qp.gtea.utils.Trace;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONTokener;

public class TDF {
	private String m_sFileName;
	/**
	 * One lower-case type code per column, index-aligned with m_szFieldsName; the getters use the
	 * shared index to pair a name with its type.
	 */
	private Vector<String> m_szFieldsType = new Vector<String>();
	private Vector<String> m_szFieldsName = new Vector<String>();
	/**
	 * Accepted records in file order; a record's position here is the idx the getters and key
	 * searches take.
	 */
	private Vector<JSONArray> m_szRecords = new Vector<JSONArray>();

	/**
	 * Each comma-separated piece goes through ComFunc.RemoveStrBlank and must be one of d, s, f, v
	 * in either case. The first unknown code fails the whole line, leaving the codes read so far
	 * in m_szFieldsType.
	 */
	private Boolean ParseFieldsType(String line) {
		m_szFieldsType = new Vector<String>();
		String[] fields = line.split(",");
		if (fields == null || fields.length == 0)
			return false;
		for (int i = 0; i < fields.length; i++) {
			String field = fields[i];
			field = ComFunc.RemoveStrBlank(field);
			if (!field.equalsIgnoreCase("d") && !field.equalsIgnoreCase("s")
					&& !field.equalsIgnoreCase("f")
					&& !field.equalsIgnoreCase("v"))
				return false;
			m_szFieldsType.add(field.toLowerCase());
		}

		return true;
	}
	
	/**
	 * Unlike the type line, empty names are skipped, not rejected. For example "id,,hp" yields two
	 * names, and Parse then fails the count check against three types.
	 */
	private Boolean ParseFieldsName(String line) {
		m_szFieldsName = new Vector<String>();
		String[] fields = line.split(",");
		if (fields == null || fields.length == 0)
			return false;
		for (int i = 0; i < fields.length; i++) {
			String field = fields[i];
			field = ComFunc.RemoveStrBlank(field);
			if (field == null || field.length() == 0)
				continue;
			m_szFieldsName.add(field); 
		}

		return true;
	}

	/**
	 * Wrapping the line in brackets lets a plain comma list parse as one JSON array, so
	 * 1,"abc",[2,3] becomes three elements. Only the element count is checked against the columns,
	 * not each element's type. A false return drops the line but does not stop the load.
	 */
	private Boolean ParseRecord(int lineno, String line) {
		if (line.length() == 0)
			return true;
		try {
			String datastr = "[" + line + "]";
			JSONTokener jsonParser = new JSONTokener(datastr);
			JSONArray record = (JSONArray) jsonParser.nextValue();
			if (record == null || record.length() != m_szFieldsType.size())
				return false;
			m_szRecords.add(record);
		} catch (Exception ex) {
			ex.printStackTrace();
			Trace.error(m_sFileName, "解析错误,", lineno, ":", line);
			return false;
		}
		return true;
	}

	/**
	 * m_sFileName is set only after the existence check and is used only to label log messages.
	 * The file is read as UTF-8, and any read or parse exception gives false.
	 */
	public Boolean LoadFile(String filename) {
		File file = new File(filename);
		if (file == null || !file.exists() || !file.isFile())
			return false;
		m_sFileName = filename;
		try {
			InputStreamReader isr = new InputStreamReader(new FileInputStream(file), "UTF-8");
			BufferedReader reader = new BufferedReader(isr);
			Boolean ok = ParseData(reader);
			return ok;
		} catch (Exception ex) {
			return false;
		}
	}
	
	public Boolean LoadFromStr(String value, String filename) {
		m_sFileName = filename;
		BufferedReader reader = new BufferedReader(new StringReader(value));
		Boolean ok = ParseData(reader);
		return ok;
	}
	
	/**
	 * All lines are read and the reader is closed before parsing starts, so Parse can index the
	 * header lines directly.
	 */
	private Boolean ParseData(BufferedReader reader) {
		try {
			ArrayList<String> lines = new ArrayList<String>();
			String line = reader.readLine();
			while (line != null) {
				lines.add(line); 
				line = reader.readLine();
			}
			reader.close();
			int size = lines.size();
			String[] linesdata = (String[]) lines.toArray(new String[size]);
			Boolean ok = Parse(linesdata);
			return ok;
		} catch (Exception ex) {
			return false;
		}
	}
	
	/**
	 * Header, type and name lines are blank-stripped, but record lines are parsed as read.
	 */
	private Boolean Parse(String[] lines) {
		if (lines.length < 3) {
			return false;
		}

		String line = lines[0];
		line = ComFunc.RemoveStrBlank(line);
		if (line == null || !line.equalsIgnoreCase("TDF1.0")) {
			Trace.error(m_sFileName, "TDF文件头错误");
			return false;
		}

		line = lines[1];
		line = ComFunc.RemoveStrBlank(line);
		if (!ParseFieldsType(line)) {
			Trace.error(m_sFileName, "字段类型缺失");
			return false;
		}

		line = lines[2];
		line = ComFunc.RemoveStrBlank(line);
		if (!ParseFieldsName(line)) {
			Trace.error(m_sFileName, "字段名称缺失");
			return false;
		}
		if (m_szFieldsType.size() != m_szFieldsName.size()) {
			Trace.error(m_sFileName, "字段类型和名称数量不一致", m_szFieldsType.size(), "!=", m_szFieldsName.size());
			return false;
		}

		// Only records are reset here; the type and name vectors were already rebuilt by the two
		// parse calls above.
		m_szRecords = new Vector<JSONArray>();
		// lineno starts at 2 and is incremented first, so it always equals i and the logged number
		// is the zero-based line index.
		int lineno = 2;
		Boolean ignore = false;
		for (int i = 3; i < lines.length; i++) {
			lineno++;
			
			line = lines[i];
			if (line == null || line.length() == 0)
				continue;
			if (ignore == false && (line.indexOf("//") == 0 || line.indexOf("--") == 0))
				continue;
			if (line.indexOf("/*") == 0)
				ignore = true;
			int epos = line.indexOf("*/");
			if (epos != -1) {
				line = line.substring(epos + 2);
				ignore = false;
			}
			if (ignore || line == null || line.length() <= 0)
				continue;
			ParseRecord(lineno, line);
		}
		// Reached even if some records were dropped; true means only that the header lines were
		// valid.
		Trace.info("成功解析", m_sFileName, "，数据行", m_szRecords.size());
		return true;
	}
		
	/**
	 * Collects element 0 of each record, in record order. If an exception occurs, the keys
	 * gathered up to that point are returned.
	 */
	public Vector<Object> ListKeys() {
		Vector<Object> keys = new Vector<Object>();
		try {
			int len = m_szRecords.size();
			for (int i = 0; i < len; i++) {
				JSONArray record = m_szRecords.get(i);
				keys.add(record.get(0));
			}
		} catch (Exception ex) {}
		return keys;
	}
	
	/**
	 * Linear scan that returns the first matching row index. A first element that getInt cannot
	 * convert throws, which ends the search with -1 even if a later row matches.
	 */
	public int FindIntKey(int key) {
		try {
			int len = m_szRecords.size();
			for (int i = 0; i < len; i++) {
				JSONArray record = m_szRecords.get(i);
				if (record.getInt(0) == key) {
					return i;
				}
			} 
	    } catch (Exception ex) {
	    	
	    }
	    return -1;
	}

	/**
	 * Same scan with a case-insensitive string compare, so keys "Sword" and "sword" find the same
	 * row; a null key matches nothing.
	 */
	public int FindStrKey(String key)  {
		try {
			int len = m_szRecords.size();
			for (int i = 0; i < len; i++) {
				JSONArray record = m_szRecords.get(i);
				if (record.getString(0).equalsIgnoreCase(key)) {
					return i;
				}
			} 
	    } catch (Exception ex) {
	    	
	    }
	    return -1;
	}
	
	/**
	 * The name lookup is exact and case-sensitive. def is returned for an unknown name, a column
	 * not typed d, an idx outside 0..GetRecordCount()-1 or a failed conversion. For example,
	 * GetInt(0, "hp", 5) on an s column returns 5.
	 */
	public int GetInt(int idx, String name, int def) {
		int pos = m_szFieldsName.indexOf(name);
		if (pos < 0) {
			return def;
		}
		String type = m_szFieldsType.get(pos);
		// The requested getter must match the declared column type, kept in lower case.
		if (!type.equals("d")) {
			return def;
		}
		
		if (idx < 0 || idx >= m_szRecords.size()) {
			return def;
		}

		try {
			JSONArray record = m_szRecords.get(idx);
			def = record.getInt(pos);
		} catch (Exception ex) {
			
		}  
		return def;
	}

	public int GetInt(int idx, String name) {
		return GetInt(idx, name, 0);
	}
	
	/**
	 * Same checks as GetInt for columns typed s. The two-argument form falls back to "".
	 */
	public String GetStr(int idx, String name, String def) {
		int pos = m_szFieldsName.indexOf(name);
		if (pos < 0) {
			return def;
		}
		String type = m_szFieldsType.get(pos);
		if (!type.equals("s")) {
			return def;
		}
		if (idx < 0 || idx >= m_szRecords.size()) {
			return def;
		}
		try {
			JSONArray record = m_szRecords.get(idx);
			def = record.getString(pos);
		} catch (Exception ex) {
			
		}  
		return def;
	}
	
	public String GetStr(int idx, String name) {
		return GetStr(idx, name, "");
	}

	/**
	 * Same checks for columns typed f. The two-argument overload unboxes the result with a 0.0
	 * fallback.
	 */
	public Double GetDouble(int idx, String name, Double def) {
		int pos = m_szFieldsName.indexOf(name);
		if (pos < 0) {
			return def;
		}
		String type = m_szFieldsType.get(pos);
		if (!type.equals("f")) {
			return def;
		}
		if (idx < 0 || idx >= m_szRecords.size()) {
			return def;
		}
		try {
			JSONArray record = m_szRecords.get(idx);
			def = record.getDouble(pos);
		} catch (Exception ex) {
			
		}  
		return def;
	}
	
	public double GetDouble(int idx, String name) {
		return GetDouble(idx, name, 0.0);
	}
	
	/**
	 * Returns an empty vector for an unknown name, a non-v column or a bad idx. Each element
	 * passes through Cov2STD, so nested arrays come back as nested Vectors. An exception mid-loop
	 * returns the elements converted so far.
	 */
	public Vector<Object> GetArray(int idx, String name) {
		Vector<Object> retdata = new Vector<Object>();
		
		int pos = m_szFieldsName.indexOf(name);
		if (pos < 0) {
			return retdata;
		}
		String type = m_szFieldsType.get(pos);
		if (!type.equals("v")) {
			return retdata;
		}
		
		if (idx < 0 || idx >= m_szRecords.size()) {
			return retdata;
		}
		
		try {
			JSONArray record = m_szRecords.get(idx);
			JSONArray data = record.getJSONArray(pos);
			for (int i = 0; i < data.length(); i++) {
				Object sdata = Cov2STD(data.get(i));
				retdata.add(sdata);
			}
		} catch (Exception ex) {
			
		} 
	
		return retdata;
	}
	
	/**
	 * Integer, Long (beyond int range) and Double (JSON decimals) are kept; booleans and JSON
	 * objects map to null, so such elements come back as null entries.
	 */
	private Object Cov2STD(Object data) {
		try {
			if (data instanceof Integer) {
				return data;
			}
			if (data instanceof String) {
				return data;
			}
			if (data instanceof Double || data instanceof Long) {
				return data;
			}
			if (data instanceof JSONArray) {
				JSONArray vsub = (JSONArray)data;
				Vector<Object> vdata = new Vector<Object>();
				for (int i = 0; i < vsub.length(); i++) {
					Object sdata = Cov2STD(vsub.get(i));
					vdata.add(sdata);
				}
				return vdata;
			}
		} catch (Exception ex) {
			
		}
		return null;
	}

	/**
	 * Counts accepted records only, so it can be smaller than the number of data lines.
	 */
	public int GetRecordCount() {
		return m_szRecords.size();
	}
}
