/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.fileservice;

import java.math.*;
import java.util.*;

public class FileServiceFactory {

    public static FileService getAttachmentFileService() {
        throw new UnsupportedOperationException();
    }
}
