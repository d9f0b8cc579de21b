/*
 * Stand-in for the platform: the user service, keeping system users (bos_user) in the store.
 */
package kd.bos.permission.service;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.ObjectConverter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.EntityQuery;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.IUserService;
import kd.bos.permission.model.UserParam;
import kd.bos.sec.user.utils.UserOperationUtils;

/**
 * Works on {@value #USER_ENTITY} objects. A user's "enable" says whether the user is in use,
 * "isforbidden" whether its account is locked. Each user of a call is handled on its own: the
 * service reports on its {@link UserParam} whether it succeeded, why not (the message), and the
 * user's id; one user's failure doesn't stop the others.
 */
public class UserServiceImpl implements IUserService {

    private static final String USER_ENTITY = "bos_user";

    private static final String ENABLE = "enable";

    private static final String FORBIDDEN = "isforbidden";

    private static final Log LOGGER = LogFactory.getLog(UserServiceImpl.class);

    /**
     * Updates the user that the id names, or creates one when there is no id (a new user needs a
     * number and a name, and is in use and unlocked). The data map's values go to the user's
     * fields of the same names, entries ("entryentity" departments, "contactentity" contacts)
     * replacing the user's rows; keys the user has no field for are left out. A user's number is
     * its own: no two users share one. A phone is kept as its national number, without a leading
     * "+" and the country code 86 ("+86-13800000001" is kept as "13800000001").
     */
    @Override
    public void addOrUpdate(List<UserParam> users) {
        if (users == null) {
            return;
        }
        for (UserParam user : users) {
            try {
                DynamicObject saved = save(user);
                report(user, true, null);
                user.setId(ObjectConverter.toLong(saved.getPkValue()));
            } catch (RuntimeException e) {
                LOGGER.warn("user {} not saved: {}", user.getId(), e.getMessage());
                report(user, false, e.getMessage());
            }
        }
    }

    /**
     * Puts the users in use.
     */
    @Override
    public void enable(List<UserParam> users) {
        setStatus(users, ENABLE, true);
    }

    /**
     * Takes the users out of use.
     */
    @Override
    public void disable(List<UserParam> users) {
        setStatus(users, ENABLE, false);
    }

    /**
     * Unlocks the users' accounts.
     */
    @Override
    public void enableUser(List<UserParam> users) {
        setStatus(users, FORBIDDEN, false);
    }

    /**
     * Locks the users' accounts.
     */
    @Override
    public void disableUser(List<UserParam> users) {
        setStatus(users, FORBIDDEN, true);
    }

    private DynamicObject save(UserParam user) {
        Map<String, Object> data = user.getDataMap();
        if (data == null) {
            throw new KDBizException("No user data is given.");
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(USER_ENTITY);
        String number = ObjectConverter.toText(data.get("number"));
        DynamicObject target;
        if (user.getId() != null && user.getId() != 0L) {
            target = load(type, user.getId());
        } else {
            String name = ObjectConverter.toText(data.get("name"));
            if (isBlank(number) || isBlank(name)) {
                throw new KDBizException("A new user needs a number and a name.");
            }
            target = type.createInstance();
            setFlag(target, ENABLE, true);
            setFlag(target, FORBIDDEN, false);
        }
        if (!isBlank(number)) {
            checkNumberFree(number, ObjectConverter.toLong(target.getPkValue()));
        }
        for (Map.Entry<String, Object> value : data.entrySet()) {
            DynamicProperty property = type.getProperty(value.getKey());
            if (property == null || "id".equals(value.getKey())) {
                LOGGER.debug("user field {} unknown, left out", value.getKey());
            } else if ("phone".equals(value.getKey()) && value.getValue() != null) {
                target.set(property, ObjectConverter.toText(value.getValue()).replaceFirst("^\\+", "")
                        .replaceFirst("^86-", ""));
            } else if (property instanceof EntryProp) {
                replaceRows(target.getDynamicObjectCollection(property), (EntryProp) property, value.getValue());
            } else {
                target.set(property, value.getValue());
            }
        }
        if (type.getProperty("fullpinyin") != null && data.containsKey("name") && !data.containsKey("fullpinyin")) {
            target.set("fullpinyin", UserOperationUtils.getFullSpellByName(target.getString("name")));
        }
        EntityStore.get().save(Collections.singletonList(target));
        return target;
    }

    private static DynamicObject load(MainEntityType type, Long id) {
        DynamicObject user = EntityStore.get().loadById(type, id);
        if (user == null) {
            throw new KDBizException(String.format("User %s doesn't exist.", id));
        }
        return user;
    }

    private static void checkNumberFree(String number, Long ownId) {
        QFilter filter = new QFilter("number", "=", number);
        for (DynamicObject other : EntityQuery.find(USER_ENTITY, new QFilter[]{filter}, null, 0, -1)) {
            if (!other.getPkValue().equals(ownId)) {
                throw new KDBizException(String.format("The number %s belongs to user %s.", number, other.getPkValue()));
            }
        }
    }

    /**
     * Replaces the rows of the entry by the given ones, each a map of field values or an object
     * whose fields of the same names are copied.
     */
    private static void replaceRows(DynamicObjectCollection rows, EntryProp entryProp, Object value) {
        rows.clear();
        if (value == null) {
            return;
        }
        if (!(value instanceof Collection)) {
            throw new KDBizException(String.format("The user's %s takes a list of rows.", entryProp.getName()));
        }
        DynamicObjectType rowType = entryProp.getDynamicCollectionItemPropertyType();
        for (Object item : (Collection<?>) value) {
            DynamicObject row = rowType.createInstance();
            if (item instanceof Map) {
                for (Map.Entry<?, ?> field : ((Map<?, ?>) item).entrySet()) {
                    setIfKnown(row, String.valueOf(field.getKey()), field.getValue());
                }
            } else if (item instanceof DynamicObject) {
                DynamicObject source = (DynamicObject) item;
                for (IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
                    setIfKnown(row, property.getName(), source.get(property));
                }
            } else {
                throw new KDBizException(String.format("A row of the user's %s must be a map or an object, not %s.",
                        entryProp.getName(), item));
            }
            rows.add(row);
        }
    }

    private static void setIfKnown(DynamicObject row, String name, Object value) {
        if (!"id".equals(name) && row.containsProperty(name)) {
            row.set(name, value);
        }
    }

    private static void setStatus(List<UserParam> users, String field, boolean value) {
        if (users == null) {
            return;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(USER_ENTITY);
        for (UserParam user : users) {
            try {
                if (user.getId() == null || user.getId() == 0L) {
                    throw new KDBizException("The user has no id.");
                }
                DynamicObject target = load(type, user.getId());
                setFlag(target, field, value);
                EntityStore.get().save(Collections.singletonList(target));
                report(user, true, null);
            } catch (RuntimeException e) {
                LOGGER.warn("user {}: {} not set to {}: {}", user.getId(), field, value, e.getMessage());
                report(user, false, e.getMessage());
            }
        }
    }

    /**
     * Sets a yes/no field, as a boolean or as "1"/"0" by the field's kind.
     */
    private static void setFlag(DynamicObject user, String field, boolean value) {
        DynamicProperty property = user.getDynamicObjectType().getProperty(field);
        if (property == null) {
            throw new KDBizException(String.format("Users have no field %s.", field));
        }
        user.set(property, property instanceof BooleanProp ? (Object) value : (value ? "1" : "0"));
    }

    private static void report(UserParam user, boolean success, String message) {
        user.setSuccess(success);
        user.setMsg(message);
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
