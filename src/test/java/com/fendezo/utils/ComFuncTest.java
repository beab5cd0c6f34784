/*
 * Runs the same file-helper sequence on both ComFunc classes through static reflective calls. Each
 * class works under its own root in the app's files dir, named after the class, so the two runs
 * share no files. The sequence writes, reads, hashes, copies and deletes files, then copies files
 * from the app's assets. Only the second class is asked to copy whole asset paths, and only the
 * first is asked for the disk cache dir.
 */
package com.fendezo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The file helpers of both shells (com.fendezo and com.evtalix.h5qp.gtea), case by case. */
@RunWith(RobolectricTestRunner.class)
public class ComFuncTest {
    private static final String[] CLASSES = {"com.fendezo.utils.ComFunc", "com.evtalix.h5qp.gtea.utils.ComFunc"};

    /**
     * Static calls only: the first public method with a matching name and argument count is
     * invoked, and no other overload is tried after it.
     */
    private static Object call(String cls, String name, Object... args) throws Exception {
        for (Method m : Class.forName(cls).getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void filesAreWrittenCopiedHashedAndDeleted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        for (String cls : CLASSES) {
            String root = new File(context.getFilesDir(), cls).getPath();
            // src/a doesn't exist yet, so writeFileData is expected to create the missing parent
            // folders.
            call(cls, "writeFileData", root + "/src/a/one.txt", "abc");
            call(cls, "writeFileData", root + "/src/two.txt", "房间");
            assertEquals("房间", call(cls, "readFileData", root + "/src/two.txt"));
            assertTrue((Boolean) call(cls, "fileIsExists", root + "/src/a/one.txt"));
            // Both the file holding abc and the string abc are expected to give the well-known MD5
            // of abc in lower-case hex.
            assertEquals("900150983cd24fb0d6963f7d28e17f72", call(cls, "getFileMD5", new File(root + "/src/a/one.txt")));
            assertEquals("900150983cd24fb0d6963f7d28e17f72", call(cls, "GetStrMD5", "abc"));
            assertEquals("", call(cls, "GetStrMD5", ""));
            // A directory is expected to give null instead of a digest.
            assertEquals(null, call(cls, "getFileMD5", new File(root + "/src")));
            // Blanks are removed anywhere in the string, not only at its ends: spaces, the tab and
            // CR/LF all go, leaving ab.
            assertEquals("ab", call(cls, "RemoveStrBlank", " a\tb \r\n"));

            // The copy is recursive: the nested a/one.txt reappears under dst/a.
            assertTrue((Boolean) call(cls, "copyFiles", root + "/src/", root + "/dst/"));
            assertEquals("abc", call(cls, "readFileData", root + "/dst/a/one.txt"));
            // A source folder or file that doesn't exist makes the copy answer false.
            assertFalse((Boolean) call(cls, "copyFiles", root + "/nosuch/", root + "/dst2/"));
            assertFalse((Boolean) call(cls, "copyFile", root + "/nosuch.txt", root + "/x.txt"));

            // deleteFiles removes the files but leaves the folders in place, as the next two
            // checks show.
            call(cls, "deleteFiles", root + "/dst");
            assertFalse(new File(root + "/dst/a/one.txt").exists());
            assertTrue(new File(root + "/dst/a").isDirectory());
            assertEquals(null, call(cls, "readFileData", root + "/dst/two.txt"));

            // Copies config.cnf from the release asset folder into base; the app's asset holds {}.
            call(cls, "copyBaseFile", context, root + "/base", "release", "config.cnf");
            assertEquals("{}", call(cls, "readFileData", root + "/base/config.cnf"));
        }
        String dest = new File(context.getFilesDir(), "assets").getPath();
        // Copying the asset folder release keeps the folder name under dest, and copying the
        // single path release/config.cnf also keeps its folder part under single.
        assertTrue((Boolean) call(CLASSES[1], "copyAssets", context, "release", dest));
        assertEquals("{}", call(CLASSES[1], "readFileData", dest + "/release/config.cnf"));
        assertTrue(new File(dest + "/release/loading.html").exists());
        String single = new File(context.getFilesDir(), "single").getPath();
        assertTrue((Boolean) call(CLASSES[1], "copyAssets", context, "release/config.cnf", single));
        assertEquals("{}", call(CLASSES[1], "readFileData", single + "/release/config.cnf"));

        // An external cache dir of null is expected to make getDiskCacheDir fall back to the
        // internal cache dir.
        Context noExternal = new ContextWrapper(context) {
            @Override
            public File getExternalCacheDir() {
                return null;
            }
        };
        assertEquals(context.getCacheDir().getPath(), call(CLASSES[0], "getDiskCacheDir", noExternal));
    }
}
