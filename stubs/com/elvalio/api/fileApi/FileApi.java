/*
 * Stub: a small working replacement for the maker's file API, which no registry serves. The file
 * server is a folder on this machine: an upload copies the file in and answers its name there,
 * a download copies a named file out. Real bytes move; an unknown name is an error.
 */
package com.elvalio.api.fileApi;

import com.elvalio.api.fileApi.fileApiInterfaces.FileDownloadListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.function.IntConsumer;

public class FileApi {
    public final File root;

    public FileApi(File root) {
        this.root = root;
        root.mkdirs();
    }

    /** Copies the file onto the server and answers its server path. */
    public String upload(File local, IntConsumer progress) throws FileApiError {
        if (!local.isFile()) {
            throw new FileApiError("no such file: " + local);
        }
        String serverPath = UUID.randomUUID().toString().substring(0, 8) + "_" + local.getName();
        copy(local, new File(root, serverPath), progress);
        return serverPath;
    }

    public void download(String serverPath, File local, FileDownloadListener listener) {
        try {
            File source = new File(root, serverPath);
            if (!source.isFile() || !source.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
                throw new FileApiError("unknown server path: " + serverPath);
            }
            File parent = local.getAbsoluteFile().getParentFile();
            parent.mkdirs();
            copy(source, local, listener::onDownloadProgress);
            listener.onDownloadFinished(local.getAbsolutePath());
        } catch (FileApiError e) {
            listener.onDownloadError(e);
        } catch (IOException e) {
            listener.onDownloadError(new FileApiError(e.getMessage()));
        }
    }

    private static void copy(File from, File to, IntConsumer progress) throws FileApiError {
        long total = from.length();
        long done = 0;
        int reported = -1;
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                done += read;
                int percent = (int) (done * 100 / total);
                if (percent != reported) {
                    progress.accept(reported = percent);
                }
            }
        } catch (IOException e) {
            throw new FileApiError(e.getMessage());
        }
        if (reported != 100) {
            progress.accept(100);
        }
    }
}
