/*
 * Extracts every entry of a zip archive under an output folder, keeping each entry's relative
 * path. Entries are read one after another from a single stream, so each file's bytes are copied
 * out before the next entry is opened.
 */
package com.evtalix.h5qp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 解压zip
 */
public class XZip {

    /**
     * 把zipFile中的目录和文件解压到outPath下
     */
    public static void UnZipFolder(String zipFile, String outPath) throws Exception {
        ZipInputStream inZip = new ZipInputStream(new FileInputStream(zipFile));
        ZipEntry entry;
        byte[] buffer = new byte[1024];
        while ((entry = inZip.getNextEntry()) != null) {
            File file = new File(outPath + File.separator + entry.getName());
            if (entry.isDirectory()) {
                file.mkdirs();
            } else {
                // A file entry can come before its directory entry, or have none, so its parent
                // folders are made here.
                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file);
                int len;
                while ((len = inZip.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                out.flush();
                out.close();
            }
        }
        inZip.close();
    }
}
