/*
 * Stand-in for the platform: hands out the file services.
 */
package kd.bos.fileservice;

/**
 * The attachment file service works on the {@link FileStore}.
 */
public class FileServiceFactory {

    private static final FileService ATTACHMENT_FILE_SERVICE = new StoreFileService();

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENT_FILE_SERVICE;
    }

    /**
     * A file service over the file store.
     */
    private static final class StoreFileService implements FileService {

        @Override
        public void delete(String path) {
            FileStore.delete(path);
        }

        @Override
        public boolean exists(String path) {
            return FileStore.exists(path);
        }
    }
}
