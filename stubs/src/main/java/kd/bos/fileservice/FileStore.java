/*
 * Stand-in for the platform: the file store behind the file services, a folder on disk.
 */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import kd.bos.exception.KDBizException;

/**
 * Keeps files under the folder that the system property {@value #ROOT_PROPERTY} names (default
 * "hrpi-files" under java.io.tmpdir). A file's path, e.g. "/hrpi/hrpi_perbankcard/1001/a1b2/card.png",
 * is its place below that folder. Uploaded files wait in the sub-folder {@value #TEMP_FOLDER}
 * under the id their temporary URL names ("tempfile/download.do?...&amp;id=&lt;id&gt;") until a
 * service saves them for good.
 */
public final class FileStore {

    public static final String ROOT_PROPERTY = "hrpi.file.root";

    public static final String TEMP_FOLDER = "tempfile";

    private static final String TEMP_URL_MARK = "tempfile/download.do";

    private FileStore() {
    }

    /**
     * Writes the file at the path, replacing one already there, and returns the path.
     */
    public static String write(String path, byte[] content) {
        Path file = resolve(path);
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, content);
        } catch (IOException e) {
            throw new KDBizException(String.format("The file %s can't be written: %s", path, e.getMessage()));
        }
        return path;
    }

    public static boolean exists(String path) {
        return Files.isRegularFile(resolve(path));
    }

    /**
     * Deletes the file at the path; nothing happens when there is none.
     */
    public static void delete(String path) {
        try {
            Files.deleteIfExists(resolve(path));
        } catch (IOException e) {
            throw new KDBizException(String.format("The file %s can't be deleted: %s", path, e.getMessage()));
        }
    }

    /**
     * Whether the URL names an uploaded file still waiting in the temporary folder.
     */
    public static boolean isTempUrl(String url) {
        return url != null && url.contains(TEMP_URL_MARK);
    }

    /**
     * The content of the uploaded file that the temporary URL names.
     *
     * @throws KDBizException when the URL names no id or no such file is waiting
     */
    public static byte[] readTemp(String tempUrl) {
        String id = queryParameter(tempUrl, "id");
        if (id == null || id.isEmpty()) {
            throw new KDBizException("The temporary file URL names no file: " + tempUrl);
        }
        Path file = resolve(TEMP_FOLDER + "/" + id);
        if (!Files.isRegularFile(file)) {
            throw new KDBizException(String.format("The temporary file %s is gone or was never uploaded.", id));
        }
        try {
            return Files.readAllBytes(file);
        } catch (IOException e) {
            throw new KDBizException(String.format("The temporary file %s can't be read: %s", id, e.getMessage()));
        }
    }

    private static String queryParameter(String url, String name) {
        int query = url.indexOf('?');
        if (query < 0) {
            return null;
        }
        for (String pair : url.substring(query + 1).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0 && name.equals(pair.substring(0, equals))) {
                try {
                    return URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return null;
    }

    /**
     * The place of the path below the root folder; a path leading out of it is refused.
     */
    private static Path resolve(String path) {
        if (path == null || path.trim().isEmpty()) {
            throw new KDBizException("A file path is needed.");
        }
        Path root = root();
        String relative = path.trim().replace('\\', '/');
        while (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        Path file = root.resolve(relative).normalize();
        if (!file.startsWith(root) || file.equals(root)) {
            throw new KDBizException("The file path leads out of the file store: " + path);
        }
        return file;
    }

    private static Path root() {
        String folder = System.getProperty(ROOT_PROPERTY);
        if (folder == null || folder.trim().isEmpty()) {
            return Paths.get(System.getProperty("java.io.tmpdir"), "hrpi-files").toAbsolutePath().normalize();
        }
        return Paths.get(folder.trim()).toAbsolutePath().normalize();
    }
}
