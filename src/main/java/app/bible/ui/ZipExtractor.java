/*
 * Unpacks a zip file into a destination folder, which the constructor creates. extract streams
 * entries one by one, checks each entry's canonical path against _canonicalLocation and stops at
 * the first one outside it. It creates folders for directory entries and copies file entries under
 * _location; errors are logged, not thrown.
 */
package app.bible.ui;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {
    private String _zipFile;
    private String _location;
    private String _canonicalLocation;

    public ZipExtractor(String zipFile, String location, String canonicalLocation) {
        _zipFile = zipFile;
        _location = location;
        _canonicalLocation = canonicalLocation;

        _dirChecker("");
    }

    private void _dirChecker(String dir) {
        // Paths are joined by plain string concatenation, so with _location "/x/out/" the entry
        // "books/a.txt" maps to "/x/out/books/a.txt".
        File f = new File(_location + dir);
        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }

    public void extract() {
        ZipInputStream zin = null;
        try {
            FileInputStream fin = new FileInputStream(_zipFile);
            zin = new ZipInputStream(fin);
            // The trailing separator makes the prefix test match whole folder names: with root
            // "/x/out", "/x/outer/y" does not start with "/x/out/".
            final String rootPrefix = _canonicalLocation.endsWith(File.separator)
                    ? _canonicalLocation : _canonicalLocation + File.separator;
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                Log.v("Decompress", "Unzipping " + ze.getName());

                File targetFile = new File(_canonicalLocation, ze.getName());
                final String targetCanonicalPath = targetFile.getCanonicalPath();

                // A separator is appended to the target too, so an entry resolving exactly to the
                // root still passes; returning still runs the finally block, which closes the
                // stream.
                if (!(targetCanonicalPath + File.separator).startsWith(rootPrefix)) {
                    // Entrada fora do diretório de destino: interrompe a extração
                    return;
                }

                if (ze.isDirectory()) {
                    _dirChecker(ze.getName());
                } else {
                    // A file entry whose parent folder was not created by an earlier directory
                    // entry makes this constructor throw, which ends the whole extraction through
                    // the catch below.
                    FileOutputStream fout = new FileOutputStream(_location + ze.getName());

                    try {
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = zin.read(buffer)) != -1) {
                            fout.write(buffer, 0, len);
                        }
                    } finally {
                        fout.close();
                    }
                    zin.closeEntry();
                }
            }
            zin.close();
        } catch (Exception e) {
            Log.e("Decompress", "unzip", e);
        } finally {
            if (zin != null) {
                try {
                    zin.close();
                } catch (IOException e) {
                    Log.e("Decompress", "close", e);
                }
            }
        }
    }
}
