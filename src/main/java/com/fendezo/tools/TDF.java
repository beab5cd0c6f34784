/*
 * Loads a table written in a small line format and serves typed lookups by record index and field
 * name. ParseData reads all lines, and Parse checks the TDF1.0 header, a line of d, s, f or v type
 * codes and a line of field names. Each later non-comment line then becomes a JSONArray record,
 * and the type and name vectors are matched to its columns by position. Callers find a record
 * index with FindIntKey or FindStrKey on column 0, then read a field with GetInt, GetStr,
 * GetDouble or GetArray. Each getter returns its default when the name, type or index does not
 * match.
 */
package com.fendezo.tools;

import com.fendezo.utils.ComFunc;
import com.fendezo.utils.Trace;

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
	// 类型和名称
	private Vector<String> m_szFieldsType = new Vector<String>();
	/**
	 * Parallel with the type vector: entry i of each describes column i of every record.
	 */
	private Vector<String> m_szFieldsName = new Vector<String>();
	// 数据区
	private Vector<JSONArray> m_szRecords = new Vector<JSONArray>();
	// 文件名
	private String m_sFileName;
	
	/**
	 * Each comma-separated token is trimmed, must be d, s, f or v in either case, and is stored
	 * lowercase. Any other token, including an empty one, fails the whole line, so "d, S ,f"
	 * yields d, s, f while "d,,s" fails.
	 */
	private Boolean ParseFieldsType(String line)
	{
		m_szFieldsType = new Vector<String>();
		
		// 使用","方式解析
		String[] fields = line.split(",");
		if(null==fields || fields.length==0)
		{
			return false;
		}
		
		for(int i = 0; i < fields.length; ++i)
		{
			String field = fields[i];
			// 删除首尾空字符串
			field = ComFunc.RemoveStrBlank(field);
			if(field.equalsIgnoreCase("d") || field.equalsIgnoreCase("s") ||
			   field.equalsIgnoreCase("f") || field.equalsIgnoreCase("v"))
			{
				// 添加TAG
				m_szFieldsType.add(field.toLowerCase());
			}
			else
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Unlike the type line, empty names are skipped rather than rejected, so "id,,name" gives two
	 * names. Parse then fails if that count differs from the type count.
	 */
	private Boolean ParseFieldsName(String line)
	{
		m_szFieldsName = new Vector<String>();
		
		// 使用","方式解析
		Boolean isok;
		String[] fields = line.split(",");
		if(null==fields || fields.length==0)
		{
			isok = false;
		}
		else
		{
			// 保存字段名
			for(int i = 0; i < fields.length; ++i)
			{
				String field = fields[i];
				// 删除首尾空字符串
				field = ComFunc.RemoveStrBlank(field);
				if(null==field || field.length()==0)
				{
					continue;
				}
				// 添加字段名
				m_szFieldsName.add(field);
			}
			isok = true;
		}
		return isok;
	}

	private Boolean ParseRecord(int lineno,String line)
	{
		if(line.length()==0)
		{
			return true;
		}
		try
		{
			// json解析
			String datastr = "[" + line + "]";
			// Wrapping the line in brackets lets one JSON parse read a whole record. For example,
			// 1,"sword",2.5,[1,2] becomes a four-element array, which is kept only if four types
			// were declared.
			JSONTokener jsonParser = new JSONTokener(datastr);
			JSONArray record = (JSONArray)jsonParser.nextValue();
			if(null==record || record.length()!=m_szFieldsType.size())
			{
				return false;
			}
			// 添加记录
			m_szRecords.add(record);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Trace.error(this.m_sFileName,"解析错误,",lineno,":",line);
			return false;
		}
		return true;
	}
	
	public Boolean LoadFile(String filename)
	{
		// 文件不存在
		Boolean isok;
		File file = new File(filename);
		if(null==file || !file.exists() || !file.isFile())
		{
			isok = false;
		}
		else
		{
			// 保存文件名
			m_sFileName = filename;

			// Text is decoded as UTF-8; a missing path or any read error makes the load return
			// false.
			try
			{
				// 读取文件
				InputStreamReader isr = new InputStreamReader(new FileInputStream(file),"UTF-8");
	            BufferedReader reader = new BufferedReader(isr);
	            isok = this.ParseData(reader);
			}
			catch(Exception e)
			{
				isok = false;
			}
		}
		return isok;
	}
	
	public Boolean LoadFromStr(String value,String filename)
	{
		// 保存文件名
		m_sFileName = filename;

        BufferedReader reader = new BufferedReader(new StringReader(value));
        return ParseData(reader);
	}
	
	private Boolean ParseData(BufferedReader reader)
	{
		Boolean isok;
		try
		{
			// 读取所有数据
            ArrayList<String> lines = new ArrayList<String>();
			// All lines are buffered first because Parse needs indexed access to the three header
			// lines.
			String line = reader.readLine();
	        while(line!=null) 
	        {
	            lines.add(line);
			    line = reader.readLine();
	        }
	        reader.close();
	        
	        // 转换成数组
	        String[] linesdata = lines.toArray(new String[lines.size()]);
	        isok = this.Parse(linesdata);
		}
		catch(Exception e)
		{
			isok = false;
		}
		return isok;
	}
	
	private Boolean Parse(String[] lines)
	{
		// 少于3行
		Boolean isok;
		// Header, types and names take the first three lines, so shorter input fails even if it
		// has no records.
		if(lines.length<3)
		{
			isok = false;
		}
		else
		{
			// 第一行为标识
			String line = lines[0];
			line = ComFunc.RemoveStrBlank(line);
			if(null==line || !line.equalsIgnoreCase("TDF1.0"))
			{
				Trace.error(this.m_sFileName,"TDF文件头错误");
				isok = false;
			}
			else
			{
				// 解析字段类型
				line = ComFunc.RemoveStrBlank(lines[1]);
				if(!this.ParseFieldsType(line))
				{
					Trace.error(this.m_sFileName,"字段类型缺失");
					isok = false;
				}
				else
				{
					// 解析字段名称
					line = ComFunc.RemoveStrBlank(lines[2]);
					if(!this.ParseFieldsName(line))
					{
						Trace.error(this.m_sFileName,"字段名称缺失");
						isok = false;
					}
					else if(m_szFieldsType.size()!=m_szFieldsName.size())
					{
						Trace.error(this.m_sFileName,"字段类型和名称数量不一致",this.m_szFieldsType.size(),"!=",this.m_szFieldsName.size());
						isok = false;
					}
					else
					{
						// 保存数据
						this.m_szRecords = new Vector<JSONArray>();
						
						// 读取数据
						int lineno = 2;
						// Records were just reset, so only this load's rows remain. lineno tracks
						// the zero-based index of lines[i] for error logs, so lines[3] is logged
						// as 3.
						Boolean ignore = false;
				        for(int i=3; i<lines.length; i++) 
				        {
				        	String szline = lines[i];
				        	lineno++;
				        	// 空行
				        	if(null==szline || szline.length()==0)
				        	{
				        		continue;
				        	}
				        	// 注释行：以//或--开头的注释
				        	if(ignore==false && (szline.indexOf("//")==0 || szline.indexOf("--")==0))
					        {
				        		// Line comments count only at column 0 and only outside a block
				        		// comment.
				        		continue;
					        }
				        	// 注释行：以/*为段开始和以*/为段结束的注释
				        	if(szline.indexOf("/*")==0)
				        	{
				        		ignore = true;
				        	}
				        	// 以*/结束的注释
				        	int epos = szline.indexOf("*/");
				        	if(epos != -1)
				        	{
				        		szline = szline.substring(epos+2);
				        		ignore = false;
				        	}
				        	// 不再注释段内
				        	if(ignore==false && null!=szline && szline.length()>0)
				        	{
				        		// 解析记录
					        	this.ParseRecord(lineno,szline);
				        	}
				        }
				        // 成功解析
						isok = true;
						// isok is true even when some records were rejected, because ParseRecord's
						// result is not checked above; the logged count shows how many rows were
						// kept.
						Trace.info("成功解析",this.m_sFileName,"，数据行",m_szRecords.size());
					}
				}
			}
		}
		return isok;
	}
	
	public Vector<Object> ListKeys()
	{
		Vector<Object> keys = new Vector<Object>();
		try
		{
			int len = m_szRecords.size();
			for(int i = 0; i < len; ++i)
			{
				JSONArray record = m_szRecords.get(i);
				// 第一列为主键
				keys.add(record.get(0));
			}
		}
		catch(Exception e)
		{
			
		}
		return keys;
	}
	
	public int FindIntKey(int key)
	{
		try
		{
			int len = m_szRecords.size();
			for(int i = 0; i < len; ++i)
			{
				// getInt throws when column 0 of a record is not numeric, and the catch then
				// returns -1 without checking later records.
				int tmpkey = m_szRecords.get(i).getInt(0);
				if(tmpkey==key)
				{
					return i;
				}
			}
		}
		catch(Exception e)
		{
			
		}
		return -1;
	}

	public int FindStrKey(String key)
	{
		try
		{
			int len = m_szRecords.size();
			for(int i = 0; i < len; ++i)
			{
				String tmpkey = m_szRecords.get(i).getString(0);
				// Matching ignores case, so key "Sword" finds a record keyed "sword".
				if(tmpkey.equalsIgnoreCase(key))
				{
					return i;
				}
			}
		}
		catch(Exception e)
		{
			
		}
		return -1;
	}
	
	public int GetInt(int idx,String name,int def)
	{
		// 缺失字段
		int pos = m_szFieldsName.indexOf(name);
		// The column must be declared exactly d, so reading an s or f column through GetInt
		// returns def even if the value is numeric.
		if(pos<0 || !m_szFieldsType.get(pos).equals("d"))
		{
			return def;
		}
		// 错误记录
		if(idx<0 || idx>=m_szRecords.size())
		{
			return def;
		}
		// 读取数据
		try
		{
			JSONArray record = m_szRecords.get(idx);
			def = record.getInt(pos);
			return def;
		}
		catch(Exception e)
		{
			return def;
		}
	}

	public int GetInt(int idx,String name)
	{
		return GetInt(idx,name,0);
	}

	public String GetStr(int idx,String name,String def)
	{
		// 缺失字段
		int pos = m_szFieldsName.indexOf(name);
		if(pos<0 || !m_szFieldsType.get(pos).equals("s"))
		{
			return def;
		}
		// 错误记录
		if(idx<0 || idx>=m_szRecords.size())
		{
			return def;
		}
		// 读取数据
		try
		{
			JSONArray record = m_szRecords.get(idx);
			def = record.getString(pos);
			return def;
		}
		catch(Exception e)
		{
			return def;
		}
	}

	public String GetStr(int idx,String name)
	{
		return GetStr(idx,name,"");
	}

	public Double GetDouble(int idx,String name,Double def)
	{
		// 缺失字段
		int pos = m_szFieldsName.indexOf(name);
		if(pos<0 || !m_szFieldsType.get(pos).equals("f"))
		{
			return def;
		}
		// 错误记录
		if(idx<0 || idx>=m_szRecords.size())
		{
			return def;
		}
		// 读取数据
		try
		{
			JSONArray record = m_szRecords.get(idx);
			def = record.getDouble(pos);
			return def;
		}
		catch(Exception e)
		{
			return def;
		}
	}

	public double GetDouble(int idx,String name)
	{
		// Boxes the 0.0 default for the Double overload, whose result is unboxed on return.
		Double ddef = (Double) 0.0;
		return GetDouble(idx,name,ddef);
	}

	public Vector<Object> GetArray(int idx,String name)
	{
		Vector<Object> retdata = new Vector<Object>();
		// 缺失字段
		int pos = m_szFieldsName.indexOf(name);
		if(pos<0 || !m_szFieldsType.get(pos).equals("v"))
		{
			return retdata;
		}
		// 错误记录
		if(idx<0 || idx>=m_szRecords.size())
		{
			return retdata;
		}
		// 读取数据
		try
		{
			// 获取记录数据
			JSONArray record = m_szRecords.get(idx);
			JSONArray data = record.getJSONArray(pos);
			for(int i = 0; i < data.length(); ++i)
			{
				// Elements are converted one by one, so nested arrays become nested Vectors. If an
				// exception occurs, the elements added so far are returned.
				Object sdata = Cov2STD(data.get(i));
				retdata.add(sdata);
			}
		}
		catch(Exception e)
		{
		}
		return retdata;
	}
	
	// 将JSON向量转换为标准向量
	private Object Cov2STD(Object data)
	{
		try
		{
			// Integer, String, Double and Long pass through unchanged, and JSONArray recurses into
			// a Vector. Any other value, such as a JSON object or a boolean, becomes null.
			if(data instanceof Integer)
			{
				// 整数
				return data;
			}
			else if(data instanceof String)
			{
				// 字符串
				return data;
			}
			else if(data instanceof Double || data instanceof Long)
			{
				// 浮点或长整数（JSON小数解析为Double，超出int的整数为Long）
				return data;
			}
			else if(data instanceof JSONArray)
			{
				// 子向量
				JSONArray vsub = (JSONArray) data;
				Vector<Object> vdata = new Vector<Object>();
				for(int i = 0; i < vsub.length(); ++i)
				{
					Object sdata = Cov2STD(vsub.get(i));
					vdata.add(sdata);
				}
				return vdata;
			}
		}
		catch(Exception e)
		{	
		}
		return null;
	}
	
	public int GetRecordCount()
	{
		return m_szRecords.size();
	}
}
