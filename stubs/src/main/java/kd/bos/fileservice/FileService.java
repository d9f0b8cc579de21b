/*
 * Stand-in for the platform: a file service, reaching files by their path.
 */
package kd.bos.fileservice;

/**
 * Reaches the stored files by their path (see {@link FileStore}).
 */
public interface FileService {

    /**
     * Deletes the file; nothing happens when there is none.
     */
    void delete(String path);

    boolean exists(String path);
}
