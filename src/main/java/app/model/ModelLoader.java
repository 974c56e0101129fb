/*
 * Loads a model by name from a zip archive in the app's assets. The archive is unpacked once under
 * the app's files directory, and the extracted .obj path is handed to ModelNode.loadModel.
 * loadModelAt also places the node and refreshes its matrix. Extraction is skipped when the .obj
 * already exists, so later loads read the unpacked files.
 */
package app.model;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import app.math.Vector3;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class ModelLoader {
    public static ModelNode loadModel(Context context, String filename) {
        String path = ensureObjectExtracted(context, filename);
        ModelNode obj = new ModelNode();
        if(obj.loadModel(path)) {
            return obj;
        }
        return null;
    }

    public static ModelNode loadModelAt(Context context, String filename, Vector3 position) {
        ModelNode node = loadModel(context, filename);
        if (node != null) {
            // The caller's Vector3 is assigned, not copied; updateMatrix follows so the node's
            // matrix reflects the new position.
            node.position = position;
            node.updateMatrix();
        }
        return node;
    }

    /**
     * Make sure that the given object is extracted to internal storage.
     * <p>
     * If it isn't extracted already, extract it. Returns its path, or null on failure.
     */
    protected static String ensureObjectExtracted(Context context, String filename) {
        String destinationPath;
        String elementName;
        try {
            // Example: filename "chair" gives the directory <filesDir>/objects/chair, the checked
            // file <filesDir>/objects/chair/chair.obj and the asset objects/chair.zip.
            String extractionDirectory = String.format(
              "%s/objects/%s", context.getFilesDir().getAbsolutePath(), filename);
            elementName = String.format("%s/%s.obj", extractionDirectory, filename);
            File f = new File(elementName);
            // Only the .obj's presence is checked; if it exists, nothing is unpacked again.
            if (!f.exists()) {
                InputStream inputStream = context.getAssets().open(String.format("objects/%s.zip", filename));
                String unzipDirectory = extractionDirectory;
                File unzipDirectoryFile = new File(unzipDirectory);
                if (!unzipDirectoryFile.exists()) {
                    if (!unzipDirectoryFile.mkdirs()) {
                        Toast.makeText(
                          context, "Failed to make object' contents directory", Toast.LENGTH_LONG).show();
                        inputStream.close();
                        return null;
                    }
                }
                // unzip closes the asset stream through its try-with-resources, on success and on
                // failure.
                if (!unzip(inputStream, unzipDirectory)) {
                    return null;
                }
            }
            destinationPath = elementName;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return destinationPath;
    }

    private static boolean unzip(final InputStream stream, final String destination) {
        // Writes each entry to destination/name, creating parent directories first so nested
        // entries can be written. Returns true after the last entry and false after any
        // IOException.
        try (ZipInputStream inputStream = new ZipInputStream(new BufferedInputStream(stream))) {
            ZipEntry zipEntry = null;
            byte[] buffer = new byte[1024];
            String fn;
            while ((zipEntry = inputStream.getNextEntry()) != null) {

                fn = zipEntry.getName();
                Log.i(ModelLoader.class.getName(), String.format("element file name = %s", fn));
                File file = new File(destination + "/" + fn);
                if (zipEntry.isDirectory()) {
                    file.mkdirs();
                } else {
                    String dir = file.getParent();
                    File fdir = new File(dir);
                    fdir.mkdirs();
                    try (FileOutputStream fout = new FileOutputStream(destination + "/" + fn)) {
                        int count;
                        // read returns -1 at the end of the current entry, not of the archive, so
                        // this loop copies exactly one file.
                        while ((count = inputStream.read(buffer)) != -1) {
                            fout.write(buffer, 0, count);
                        }
                    }
                    inputStream.closeEntry();
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
