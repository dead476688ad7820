/*
 * Extracts every entry of a zip archive into the folder that holds the archive. It creates folders
 * as needed, overwrites files of the same name and streams each entry through one shared 8 KB
 * buffer.
 */
package com.dorvotra.powerapp.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class ZipUtils {

    /**
     * Unpacks the zip, folders included, into the folder that holds it.
     *
     * @throws IOException when the archive can't be read
     */
    public static void decompress(String zipPath) throws IOException {
        File zip = new File(zipPath);
        File dir = zip.getAbsoluteFile().getParentFile();
        // Canonical form with a trailing separator, so the prefix check below rejects a sibling
        // such as /data/app2 when extracting into /data/app.
        String dirPath = dir.getCanonicalPath() + File.separator;
        byte[] buffer = new byte[8192];
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(dir, entry.getName());
                // An entry name such as ../x resolves outside the folder and aborts the whole
                // extraction with a ZipException; files written before that entry stay on disk.
                if (!out.getCanonicalPath().startsWith(dirPath)) {
                    throw new ZipException("entry outside the folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // An archive may list a file before its folder entry, or leave folder entries out,
                // so the parent folders are created here.
                out.getParentFile().mkdirs();
                try (InputStream in = zipFile.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                    int n;
                    // read returns -1 at the end of the entry; the loop also stops on a read of 0.
                    while ((n = in.read(buffer)) > 0) {
                        os.write(buffer, 0, n);
                    }
                }
            }
        }
    }
}
