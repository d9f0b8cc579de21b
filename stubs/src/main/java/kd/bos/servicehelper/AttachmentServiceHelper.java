/*
 * Stand-in for the platform: saves uploaded files and binds them as attachments to business
 * objects.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectConverter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileStore;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.EntityQuery;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * Files live in the {@link FileStore}; the attachments of an object's attachment panel are kept
 * as {@value #ATTACHMENT_ENTITY} rows (entity, object id, panel key, uid, name, url, size, ...).
 */
public class AttachmentServiceHelper {

    private static final String ATTACHMENT_ENTITY = "fs_attachment";

    private static final Log LOGGER = LogFactory.getLog(AttachmentServiceHelper.class);

    private AttachmentServiceHelper() {
    }

    /**
     * Saves the uploaded file that the temporary URL names to the file store, under the
     * application, entity and object, and returns its path there.
     *
     * @throws KDBizException when the temporary file is not there
     */
    public static String saveTempToFileService(String tempUrl, String appId, String entityNum, Long pkId,
                                               String fileName) {
        byte[] content = FileStore.readTemp(tempUrl);
        String path = "/" + String.join("/", safeName(appId), safeName(entityNum), String.valueOf(pkId),
                UUID.randomUUID().toString().replace("-", ""), safeName(fileName));
        FileStore.write(path, content);
        LOGGER.info("temporary file saved as {} ({} bytes)", path, content.length);
        return path;
    }

    /**
     * Binds the attachments to the object's attachment panel. Each map describes one attachment:
     * url (a temporary URL is saved to the file store first, and the map gets the saved path),
     * name, uid, and optionally size, type, description, previewurl and lastModified. An
     * attachment whose uid the panel already holds is updated, the others are added.
     *
     * @throws KDBizException when an attachment has no url or its temporary file is not there
     */
    public static void upload(String entityNum, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        if (attachments == null || attachments.isEmpty()) {
            return;
        }
        String billPkId = String.valueOf(pkId);
        List<DynamicObject> rows = new ArrayList<>(attachments.size());
        for (Map<String, Object> attachment : attachments) {
            String url = ObjectConverter.toText(attachment.get("url"));
            if (url == null || url.trim().isEmpty()) {
                throw new KDBizException(String.format("An attachment of %s %s has no url.", entityNum, billPkId));
            }
            String name = ObjectConverter.toText(attachment.get("name"));
            if (FileStore.isTempUrl(url)) {
                String appId = entityNum.contains("_") ? entityNum.substring(0, entityNum.indexOf('_')) : entityNum;
                url = saveTempToFileService(url, appId, entityNum, ObjectConverter.toLong(pkId),
                        name == null ? "attachment" : name);
                attachment.put("url", url);
            }
            String uid = ObjectConverter.toText(attachment.get("uid"));
            if (uid == null || uid.trim().isEmpty()) {
                uid = UUID.randomUUID().toString().replace("-", "");
                attachment.put("uid", uid);
            }
            DynamicObject row = findAttachment(entityNum, billPkId, attachKey, uid);
            row.set("url", url);
            row.set("name", name);
            row.set("previewurl", attachment.get("previewurl"));
            row.set("size", attachment.get("size"));
            row.set("type", attachment.get("type"));
            row.set("description", attachment.get("description"));
            row.set("lastmodified", attachment.get("lastModified"));
            rows.add(row);
        }
        EntityStore.get().save(rows);
        LOGGER.info("{} attachments bound to {} {} panel {}", rows.size(), entityNum, billPkId, attachKey);
    }

    /**
     * The panel's attachment with the uid, or a new one.
     */
    private static DynamicObject findAttachment(String entityNum, String billPkId, String attachKey, String uid) {
        QFilter filter = new QFilter("entitynum", "=", entityNum)
                .and(new QFilter("billpkid", "=", billPkId))
                .and(new QFilter("attachkey", "=", attachKey))
                .and(new QFilter("uid", "=", uid));
        List<DynamicObject> known = EntityQuery.find(ATTACHMENT_ENTITY, new QFilter[]{filter}, null, 0, 1);
        if (!known.isEmpty()) {
            return known.get(0);
        }
        DynamicObject row = EntityMetadataCache.getDataEntityType(ATTACHMENT_ENTITY).createInstance();
        row.set("entitynum", entityNum);
        row.set("billpkid", billPkId);
        row.set("attachkey", attachKey);
        row.set("uid", uid);
        row.set("creator", RequestContext.get().getCurrUserId());
        row.set("createtime", new Date());
        return row;
    }

    /**
     * The name as one path element: separators and a leading dot can't lead elsewhere.
     */
    private static String safeName(String name) {
        String safe = name == null ? "" : name.trim().replace('/', '_').replace('\\', '_');
        if (safe.isEmpty() || safe.startsWith(".")) {
            safe = "_" + safe;
        }
        return safe;
    }
}
