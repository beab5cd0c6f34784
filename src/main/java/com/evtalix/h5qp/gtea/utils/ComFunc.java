/*
 * Static helpers for files and Android assets: strip whitespace from text, test whether a path
 * exists, read and write text files, copy one file or a folder tree, delete the files under a
 * folder, take MD5 hex digests of a file or string, and copy assets out to storage. Most helpers
 * catch their own errors, print the stack trace and report failure as false, null or "", or not at
 * all when they return void. copyAssets walks the asset tree recursively and hands each file to
 * writeFile, and failed folder creation is logged through Trace.
 */
package com.evtalix.h5qp.gtea.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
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
     * Removes every whitespace character, not only the tab and line breaks listed, because \s*
     * matches each run of whitespace; the empty matches it also makes remove nothing. Example: " a
     * b\n" gives "ab".
     */
    public static String RemoveStrBlank(String value)
    {
        Pattern p = Pattern.compile("\\s*|\t|\r|\n");
        Matcher m = p.matcher(value);
        return m.replaceAll("");
    }

    /**
     * Any exception while building or testing the path, such as a null argument, gives false
     * instead of propagating.
     */
    public static boolean fileIsExists(String strFile) {
        boolean bExist = false;
        try {
            File f = new File(strFile);
            if(f.exists()) {
                bExist = true;
            }
        } catch (Exception e) {
            bExist = false;
        }
        return bExist;
    }

    /**
     * Decodes the file as UTF-8 one char at a time for as long as the reader reports ready;
     * returns null when opening or reading fails.
     */
    public static String readFileData(String fileName)
    {
        String result = null;
        try {
            InputStreamReader isr = new InputStreamReader(new FileInputStream(fileName), "UTF-8");
            StringBuffer sbread = new StringBuffer();
            while(isr.ready()) {
                sbread.append((char)isr.read());
            }
            isr.close();
            result = sbread.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Overwrites the whole file, and makes missing parent folders first when the file is new. The
     * text is encoded in the platform default charset, and failures are only printed, so the
     * caller cannot detect them.
     */
    public static void writeFileData(String fileName, String message) {
        OutputStream fileOut = null;
        try {
            File file = new File(fileName);
            if (!file.exists()) {
                File dir = new File(file.getParent());
                if (!dir.exists()) {
                    dir.mkdirs();
                }
            }
            fileOut = new FileOutputStream(file);
            if (fileOut != null) {
                fileOut.write(message.getBytes());
                fileOut.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Copies in 1 KB chunks and overwrites any existing target. Returns false when either file
     * cannot be opened or a read or write fails, and closes both streams either way.
     */
    public static boolean copyFile(String fromfile, String tofile) {
        boolean bret = true;
        InputStream fosfrom = null;
        OutputStream fosto = null;
        try {
            fosfrom = new FileInputStream(fromfile);
            fosto = new FileOutputStream(tofile);
            byte bt[] = new byte[1024];
            int c;
            while ((c = fosfrom.read(bt)) > 0) {
                fosto.write(bt, 0, c);
            }
        } catch (Exception ex) {
            bret = false;
            ex.printStackTrace();
        } finally {
            if (fosfrom != null) {
                try {
                    fosfrom.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (fosto != null) {
                try {
                    fosto.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return bret;
    }

    /**
     * Copies a folder's contents recursively. Names are appended to toFile as they are, so toFile
     * should end with a separator. Example: copyFiles("/a/", "/b/") copies /a/x to /b/x and /a/d/y
     * to /b/d/y. A missing source gives false, and an empty folder gives true after the target is
     * made.
     */
    public static boolean copyFiles(String fromFile, String toFile) {
        boolean bret = false;
        File root = new File(fromFile);
        if(root.exists()) {
            File[] currentFiles;
            currentFiles = root.listFiles();
            File targetDir = new File(toFile);
            if(!targetDir.exists()){
                targetDir.mkdirs();
            }
            // A regular file or an unreadable directory lists null and gives false.
            bret = currentFiles != null;
            for (int i = 0; bret && i < currentFiles.length; i++) {
                if (currentFiles[i].isDirectory()){
                    bret = copyFiles(currentFiles[i].getPath() + "/", toFile + currentFiles[i].getName() + "/");
                } else {
                    bret = copyFile(currentFiles[i].getPath(), toFile + currentFiles[i].getName());
                }
                // The first failure ends the walk and is returned; files copied before it stay in
                // place.
                if (!bret) {
                    break;
                }
            }
        }
        return bret;
    }

    /**
     * Deletes regular files anywhere in the tree but no folder, not even the root, so the folder
     * structure remains. A missing path, or a root that is a regular file, deletes nothing.
     */
    public static void deleteFiles(String fromFile){
        File root = new File(fromFile);
        if(root.exists()){
            File [] currentFiles;
            currentFiles = root.listFiles();
            for(int i=0;  currentFiles != null && i<currentFiles.length;  i++){
                if(currentFiles[i].isDirectory()){
                    deleteFiles(currentFiles[i].getPath());
                } else {
                    currentFiles[i].delete();
                }
            }
        }
    }

    /**
     * Returns the lowercase hex MD5 of the file's bytes, 32 characters long, or null when the path
     * is not a regular file or reading fails.
     */
    public static String getFileMD5(File file) {
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest = null;
        FileInputStream in;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        Formatter f = new Formatter();
        for(byte b : digest.digest()) {
            // %02x prints a Byte as unsigned, so -1 becomes "ff" and each byte gives exactly two
            // digits.
            f.format("%02x", b);
        }
        String strRet = f.toString();
        f.close();
        return strRet;
    }

    /**
     * Hashes the string's bytes in the platform default charset. Null or empty input gives ""
     * without hashing, which is the same value a failure returns.
     */
    public static String GetStrMD5(String source) {
        if (source == null || source.length() == 0) { return ""; }
        Formatter f = null;
        String strRet = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(source.getBytes());
            f = new Formatter();
            for(byte b : digest.digest()) {
                f.format("%02x", b);
            }
            strRet = f.toString();
        } catch (Exception e) {
            e.printStackTrace();
            strRet = "";
        }
        return strRet;
    }

    /**
     * Copies one asset, opened as fromPath/fileName or as fileName alone when fromPath is empty,
     * to destPath/fileName. An old copy is deleted first, and failures are printed rather than
     * returned.
     */
    public static void copyBaseFile(Context context, String destPath, String fromPath, String fileName) {
        InputStream is = null;
        OutputStream os = null;
        try {
            if (fromPath.length() != 0) {
                is = context.getAssets().open(fromPath + "/" + fileName);
            } else {
                is = context.getAssets().open(fileName);
            }
            File workingPath = new File(destPath);
            if (!workingPath.exists()) {
                // A failed mkdirs is only logged; opening the target below then fails, and that
                // IOException is caught.
                if (!workingPath.mkdirs()) {
                    Trace.error("copyBaseFile mkdirs failed");
                }
            }
            File of = new File(workingPath, fileName);
            if (of.exists()) {
                of.delete();
            }
            os = new FileOutputStream(of);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.flush();
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies an asset file or folder tree into destPath, keeping its asset path beneath it, and
     * returns false at the first failure. Example: ("www/", "/data/x/") trims both slashes, makes
     * /data/x/www, writes asset www/a.html to /data/x/www/a.html, and recurses with ("www/js",
     * "/data/x") for a subfolder. An empty srcPath or "/" means the asset root.
     */
    public static boolean copyAssets(Context context, String srcPath, String destPath) {
        if (TextUtils.isEmpty(destPath)) {
            return false;
        }
        if (destPath.endsWith("/")) {
            destPath = destPath.substring(0, destPath.length() - 1);
        }
        if (TextUtils.isEmpty(srcPath) || srcPath.equals("/")) {
            srcPath = "";
        } else {
            if (srcPath.endsWith("/")) {
                srcPath = srcPath.substring(0, srcPath.length() - 1);
            }
        }
        String destfilePath = destPath + File.separator + srcPath;
        File workingPath = new File(destfilePath);
        if (!workingPath.exists()) {
            if (!workingPath.mkdirs()) {
                Trace.error("copyBaseFile mkdirs failed");
            }
        }
        AssetManager am = context.getAssets();
        try {
            // AssetManager.list returns an empty array for a file, so a non-empty listing marks
            // srcPath as a folder.
            String[] files = am.list(srcPath);
            if (files.length > 0) {
                String fileName = null;
                for (String file : files) {
                    if (!TextUtils.isEmpty(srcPath)) {
                        fileName = srcPath + File.separator + file;
                    } else {
                        fileName = file;
                    }
                    // Each child is checked the same way. A child with entries is recursed into
                    // with the same destPath, since fileName already carries the srcPath prefix;
                    // any other child is copied as a file.
                    String[] assets = am.list(fileName);
                    if (!TextUtils.isEmpty(fileName) && assets.length > 0) {
                        File divFile = new File(destPath + File.separator + fileName);
                        if ((divFile.exists() && !divFile.isDirectory()) || !divFile.exists()) {
                            divFile.mkdirs();
                        }
                        if (!copyAssets(context, fileName, destPath)) {
                            return false;
                        }
                    } else {
                        InputStream is = am.open(fileName);
                        if (!writeFile(destPath + File.separator + fileName, is)) {
                            return false;
                        }
                    }

                }
            } else {
                // srcPath names a file: drop the folder made for it above before writing the file.
                workingPath.delete();
                InputStream is = am.open(srcPath);
                if (!writeFile(destPath + File.separator + srcPath, is)) {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Only a failure to open the target returns false; read and write errors are thrown. Both
     * streams are closed either way.
     */
    static private boolean writeFile(String fileName, InputStream is) throws IOException {
        boolean bRet = true;
        try (InputStream in = is; OutputStream os = new FileOutputStream(fileName)) {
            int len = 0;
            // A 1 MiB buffer is allocated on every call, and copyAssets calls this once per asset
            // file.
            byte[] buffer = new byte[1048576];
            while ((len = in.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            os.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            bRet = false;
        }
        return bRet;
    }
}
