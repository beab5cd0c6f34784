/*
 * Static Android file helpers: reading and writing whole text files, copying single files,
 * directory trees and bundled assets into storage, deleting files under a directory, choosing a
 * cache directory, and hex MD5 digests of files and strings. The methods share no state. copyFiles
 * calls copyFile for each file and itself for each subdirectory, and deleteFiles recurses the same
 * way. Several catch their own exceptions and report failure through a null, empty or false
 * result, or not at all.
 */
package com.fendezo.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Formatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ComFunc {

	/**
	 * Removes every whitespace character, e.g. " a b\n" becomes "ab"; the empty matches that \s*
	 * allows are replaced with nothing, so they have no effect.
	 */
	public static String RemoveStrBlank(String str)
	{
		Pattern p = Pattern.compile("\\s*|\t|\r|\n");
		Matcher m = p.matcher(str);
		return  m.replaceAll("");
	}
	/***Returns the external cache directory if usable, otherwise the internal one*/
	public static String getDiskCacheDir(Context context) {
		String cachePath;
		// Uses external storage when it is mounted or not removable and its cache directory is
		// there; getExternalCacheDir returns null when it is not.
		if ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				|| !Environment.isExternalStorageRemovable()) && context.getExternalCacheDir() != null) {
			cachePath = context.getExternalCacheDir().getPath();
		}
		else {
			cachePath = context.getCacheDir().getPath();
		}
		return cachePath;
	}

	/**
	 * Also returns false when building or checking the File throws.
	 */
	public static boolean fileIsExists(String path){
		try{
			File f = new File(path);
			if(!f.exists()){
				return false;
			}
		}catch(Exception e){
			return false;
		}
		return true;
	}


	/**
	 * Decodes as UTF-8 one char at a time for as long as the reader reports ready; any exception
	 * gives null.
	 */
	public static String readFileData(String filePath)
	{
		String sret = null;
		try {
			InputStreamReader isr = new InputStreamReader(new FileInputStream(filePath), "UTF-8");
			int c;
			StringBuffer sbread = new StringBuffer();
			try {
				while (isr.ready()) {
					c = isr.read();
					sbread.append((char)c);
				}
			} finally {
				isr.close();
			}
			sret = sbread.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			sret = null;
		}

		return sret;
	}


	/**
	 * Creates missing parent directories, replaces any existing content and encodes with the
	 * platform default charset; failures are printed, not thrown.
	 */
	public static void writeFileData(String filePath, String fileData) {
		OutputStream out = null;
		try {
			try {
				File file = new File(filePath);
				if (!file.exists()) {
					File dir = new File(file.getParent());
					if (!dir.exists())
						dir.mkdirs();
				}
				out = new FileOutputStream(file);
				if (out != null) {
					out.write(fileData.getBytes());
					out.flush();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * Copies in 1 KB chunks, overwriting dst; any exception gives false. Each stream is closed in
	 * its own try, so a failure closing one still lets the other close.
	 */
	public static boolean copyFile(String src, String dst) {
		InputStream fosfrom = null;
		OutputStream fosto = null;
		boolean ret = true;
		try {
			fosfrom = new FileInputStream(src);
			fosto = new FileOutputStream(dst);
			byte bt[] = new byte[1024];
			int c;
			while ((c = fosfrom.read(bt)) > 0) {
				fosto.write(bt, 0, c);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			ret = false;
		}finally {
			if(fosfrom != null) {
				try {
					fosfrom.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			if(fosto != null) {
				try {
					fosto.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return (ret);
	}

	/**
	 * d must end with a separator because child names are appended to it directly, which the
	 * recursive call keeps by adding "/". A missing source gives false, an empty directory gives
	 * true, and copying stops at the first failure.
	 */
	public static boolean copyFiles(String s,String d) {
		boolean res;
		File f = new File(s);
		res = false;
		if (f.exists()) {
			File[]currentFiles;
			File root = new File(d);
			currentFiles = f.listFiles();
			if (!root.exists())
				root.mkdirs();
			// A regular file or an unreadable directory lists null and gives false.
			res = currentFiles != null;
			for (int i = 0; res && i < currentFiles.length; i++) {
				if (currentFiles[i].isDirectory()) {
					res = copyFiles(currentFiles[i].getPath() + "/", d + currentFiles[i].getName() +"/");
				} else {
					res = copyFile(currentFiles[i].getPath(), d + currentFiles[i].getName());
				}
				if (!res)
					break;
			}
		}
		return res;
	}

	/**
	 * Removes regular files at every depth but leaves the directories themselves in place.
	 */
	public static void deleteFiles(String s) {
		File root = new File(s);
		if (root.exists()) {
			File[]currentFiles = root.listFiles();
			for (int i = 0; currentFiles != null && i < currentFiles.length; i++) {
				if (currentFiles[i].isDirectory()) {
					deleteFiles(currentFiles[i].getPath());
				} else {
					currentFiles[i].delete();
				}
			}
		}

	}


	/**
	 * Gives 32 lowercase hex digits, or null when the path is not a regular file or reading fails.
	 */
	public static String getFileMD5(File file) {
		String result = null;
		if (file.isFile()) {
			MessageDigest digest = null;
			FileInputStream in;
			byte buffer[] = new byte[1024];
			int len;
			try {
				digest = MessageDigest.getInstance("MD5");
				in = new FileInputStream(file);
				try {
					while ((len = in.read(buffer, 0, 1024)) != -1) {
						digest.update(buffer, 0, len);
					}
				} finally {
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			Formatter f = new Formatter();
			for (byte c : digest.digest()) {
				f.format("%02x", c);
			}
			result = f.toString();
			f.close();
		}
		return result;
	}
	
	/**
	 * Null or empty input gives ""; other strings are hashed from their platform-default-charset
	 * bytes.
	 */
	public static String GetStrMD5(String input) {
		String result = "";
		if (input != null && input.length() != 0) {
			try {
				MessageDigest digest = MessageDigest.getInstance("MD5");
				digest.update(input.getBytes());
				Formatter f = new Formatter();
				for (byte c : digest.digest()) {
					f.format("%02x", c);
				}
				result = f.toString();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Copies the asset at path/fileName, or fileName alone when path is empty, to output/fileName,
	 * creating output when needed and replacing any existing file. IO errors are printed, not
	 * thrown.
	 */
	public static void copyBaseFile(Context context, String output, String path, String fileName) {
		InputStream in = null;
		OutputStream out = null;
		try {
			if (path.length() != 0) {
				in = context.getAssets().open(path + "/" + fileName);
			} else {
				in = context.getAssets().open(fileName);
			}
			File file = new File(output);
			// A failed mkdirs is only logged; opening the output file then throws and the catch
			// below handles it.
			if (!file.exists() && !new File(output).mkdirs())
				Trace.error("copyBaseFile mkdirs failed");
			file = new File(file, fileName);
			if (file.exists())
				file.delete();
			out = new FileOutputStream(file);
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			// Flushes before closing so buffered bytes are written out.
			try {
				if (in != null) in.close();
				if (out != null) {
					out.flush();
					out.close();
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}
}
