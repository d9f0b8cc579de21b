/*
 * Stand-in for the platform: entity types, built from the entity metadata files.
 */
package kd.bos.entity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.exception.KDBizException;

/**
 * Reads entity X from the class-path resource {@code metadata/<prefix>.json}, where the prefix is
 * X up to its first "_". A file maps entity numbers to definitions (a key starting with "_" is a
 * note about the file):
 * <pre>
 * "hrpi_employee": {
 *     "table": "t_hrpi_employee",                        (optional, default "t_" + number)
 *     "key": "fid",                                      (optional, the id column)
 *     "templates": ["linetimeseq", "init", "audit"],     (optional, from metadata/templates.json)
 *     "fields": {"person": "ref hrpi_person", "laborrelstatus": {"type": "ref hbss_laborrelstatus", "column": "flaborrelstatus"}}
 * }
 * </pre>
 * A field is "kind [target]" or an object with "type", "column", "must", "name", "items",
 * "default" (a combo's code for a new object, null for none), "numberProp", "displayProp", and
 * for an entry "fields" and "table". Kinds: text, mltext, int, long, decimal, bool, date,
 * datetime, combo, ref X, mulref X, entry. A column is "f" + name, or "f" + name + "id" for a
 * reference; entry rows go to "&lt;table&gt;_&lt;entry&gt;" with the columns fentryid, fid (the
 * owner) and fseq.
 */
public class EntityMetadataCache {

    private static final String FOLDER = "metadata/";

    private static final String TEMPLATES = "templates";

    /**
     * A key that starts so is a note about the file, not an entity.
     */
    private static final String NOTE_PREFIX = "_";

    private static final Map<String, BillEntityType> TYPES = new ConcurrentHashMap<>();

    private static final Map<String, DynamicObjectType> SUB_TYPES = new ConcurrentHashMap<>();

    private static final Map<String, JSONObject> FILES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    /**
     * The type of the entity's main objects; fails for an entity without metadata.
     */
    public static MainEntityType getDataEntityType(Object entityNumber) {
        String number = String.valueOf(entityNumber);
        BillEntityType type = TYPES.get(number);
        if (type == null) {
            // Types are built here from class-path JSON files under metadata/, not from the
            // metadata the platform deploys and caches. An entity that no file defines fails with
            // KDBizException.
            type = buildType(number);
            BillEntityType known = TYPES.putIfAbsent(number, type);
            type = known == null ? type : known;
        }
        return type;
    }

    /**
     * A type of the entity with only the primary key and the given fields (the field a dotted path
     * starts with, with a reference's companion id). Objects of it share the entity's table.
     */
    public static DynamicObjectType getSubDataEntityType(String entityNumber, Collection<?> fields) {
        Set<String> names = new TreeSet<>();
        for (Object field : fields) {
            String name = String.valueOf(field).trim();
            int dot = name.indexOf('.');
            names.add(dot > 0 ? name.substring(0, dot) : name);
        }
        String key = entityNumber + names;
        return SUB_TYPES.computeIfAbsent(key, k -> buildSubType((BillEntityType) getDataEntityType(entityNumber), names));
    }

    /**
     * Whether metadata names the entity.
     */
    public static boolean exists(String entityNumber) {
        JSONObject file = readFile(prefixOf(entityNumber));
        return file != null && file.containsKey(entityNumber);
    }

    /**
     * Every entity number that the metadata files on the class path define.
     */
    public static Set<String> getEntityNumbers() {
        Set<String> numbers = new TreeSet<>();
        for (String prefix : listFiles()) {
            if (!TEMPLATES.equals(prefix)) {
                for (String number : readFile(prefix).keySet()) {
                    if (!number.startsWith(NOTE_PREFIX)) {
                        numbers.add(number);
                    }
                }
            }
        }
        return numbers;
    }

    private static BillEntityType buildSubType(BillEntityType fullType, Set<String> names) {
        for (String name : names) {
            if (fullType.getProperty(name) == null) {
                throw new KDBizException(String.format("Entity %s has no property %s.", fullType.getName(), name));
            }
        }
        BillEntityType subType = new BillEntityType(fullType.getName());
        subType.setAlias(fullType.getAlias());
        subType.addProperty((DynamicProperty) fullType.getPrimaryKey());
        for (IDataEntityProperty property : fullType.getProperties()) {
            String name = property.getName();
            boolean wanted = names.contains(name);
            if (property instanceof PKFieldProp && ((PKFieldProp) property).isRefId()) {
                wanted = wanted || names.contains(((PKFieldProp) property).getRefPropName());
            }
            if (wanted && !"id".equals(name)) {
                subType.addProperty((DynamicProperty) property);
            }
        }
        if (subType.getProperty(fullType.getBillNo() == null ? "" : fullType.getBillNo()) != null) {
            subType.setBillNo(fullType.getBillNo());
        }
        return subType;
    }

    private static BillEntityType buildType(String number) {
        JSONObject file = readFile(prefixOf(number));
        JSONObject definition = file == null ? null : file.getJSONObject(number);
        if (definition == null) {
            throw new KDBizException(String.format("Entity %s has no metadata.", number));
        }
        BillEntityType type = new BillEntityType(number);
        String table = definition.getString("table");
        type.setAlias(table == null ? "t_" + number : table);
        PKFieldProp primaryKey = new PKFieldProp("id", null);
        String key = definition.getString("key");
        primaryKey.setAlias(key == null ? "fid" : key);
        type.addProperty(primaryKey);
        JSONArray templates = definition.getJSONArray("templates");
        if (templates != null) {
            type.setTemplates(templates.toJavaList(String.class));
            JSONObject templateFile = readFile(TEMPLATES);
            for (Object template : templates) {
                JSONObject fields = templateFile.getJSONObject(String.valueOf(template));
                if (fields == null) {
                    throw new KDBizException(String.format("Entity %s names an unknown template %s.", number, template));
                }
                addFields(type, fields);
            }
        }
        JSONObject fields = definition.getJSONObject("fields");
        if (fields != null) {
            addFields(type, fields);
        }
        if (type.getProperty("number") != null) {
            type.setBillNo("number");
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            addField(type, field.getKey(), field.getValue());
        }
    }

    private static void addField(DynamicObjectType owner, String name, Object spec) {
        JSONObject options = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
        String typeText = spec instanceof JSONObject ? options.getString("type") : String.valueOf(spec);
        String[] parts = typeText.trim().split("\\s+");
        String kind = parts[0];
        String target = parts.length > 1 ? parts[1] : null;
        String column = options.getString("column");
        DynamicProperty property;
        switch (kind) {
            case "ref":
                BasedataProp basedataProp = new BasedataProp(name, target);
                if (options.containsKey("numberProp")) {
                    basedataProp.setNumberProp(options.getString("numberProp"));
                }
                if (options.containsKey("displayProp")) {
                    basedataProp.setDisplayProp(options.getString("displayProp"));
                }
                String refColumn = column == null ? "f" + name + "id" : column;
                basedataProp.setAlias(refColumn);
                configure(basedataProp, options);
                owner.addProperty(basedataProp);
                PKFieldProp refId = new PKFieldProp(name + "_id", name);
                refId.setAlias(refColumn);
                owner.addProperty(refId);
                return;
            case "entry":
                DynamicObjectType itemType = new DynamicObjectType(name);
                itemType.setParent(owner);
                String table = options.getString("table");
                itemType.setAlias(table == null ? owner.getAlias() + "_" + name : table);
                PKFieldProp entryKey = new PKFieldProp("id", null);
                entryKey.setAlias("fentryid");
                itemType.addProperty(entryKey);
                IntegerProp seq = new IntegerProp("seq");
                seq.setAlias("fseq");
                itemType.addProperty(seq);
                JSONObject entryFields = options.getJSONObject("fields");
                if (entryFields != null) {
                    addFields(itemType, entryFields);
                }
                property = new EntryProp(name, itemType);
                break;
            case "text":
                property = new FieldProp(name);
                break;
            case "mltext":
                property = new MuliLangTextProp(name);
                break;
            case "int":
                property = new IntegerProp(name);
                break;
            case "long":
                property = new LongProp(name);
                break;
            case "decimal":
                property = new DecimalProp(name);
                break;
            case "bool":
                property = new BooleanProp(name);
                break;
            case "date":
                property = new DateProp(name);
                break;
            case "datetime":
                property = new DateTimeProp(name);
                break;
            case "combo":
                ComboProp comboProp = new ComboProp(name);
                Object items = options.get("items");
                if (items instanceof JSONArray) {
                    for (Object item : (JSONArray) items) {
                        comboProp.addItem(String.valueOf(item), String.valueOf(item));
                    }
                } else if (items instanceof JSONObject) {
                    for (Map.Entry<String, Object> item : ((JSONObject) items).entrySet()) {
                        comboProp.addItem(item.getKey(), String.valueOf(item.getValue()));
                    }
                }
                if (options.containsKey("default")) {
                    comboProp.setDefaultCode(options.getString("default"));
                }
                property = comboProp;
                break;
            case "mulref":
                property = new MulBasedataProp(name, target);
                break;
            default:
                throw new KDBizException(String.format("Field %s of %s has an unknown kind %s.", name, owner.getName(), kind));
        }
        if (!(property instanceof EntryProp)) {
            property.setAlias(column == null ? "f" + name : column);
        }
        configure(property, options);
        owner.addProperty(property);
    }

    private static void configure(DynamicProperty property, JSONObject options) {
        if (property instanceof FieldProp && options.getBooleanValue("must")) {
            ((FieldProp) property).setMustInput(true);
        }
        if (options.containsKey("name")) {
            property.setDisplayName(new LocaleString(options.getString("name")));
        }
    }

    private static String prefixOf(String entityNumber) {
        int underscore = entityNumber.indexOf('_');
        return underscore > 0 ? entityNumber.substring(0, underscore) : entityNumber;
    }

    private static JSONObject readFile(String prefix) {
        JSONObject cached = FILES.get(prefix);
        if (cached != null) {
            return cached;
        }
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(FOLDER + prefix + ".json")) {
            if (in == null) {
                return null;
            }
            byte[] bytes = readAll(in);
            JSONObject file = JSON.parseObject(new String(bytes, StandardCharsets.UTF_8), Feature.OrderedField);
            FILES.put(prefix, file);
            return file;
        } catch (IOException e) {
            throw new KDBizException(String.format("Metadata file %s can't be read: %s", prefix, e.getMessage()));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * The prefixes of the metadata files in every class-path folder or jar that holds one.
     */
    private static Set<String> listFiles() {
        Set<String> prefixes = new LinkedHashSet<>();
        try {
            Enumeration<URL> folders = EntityMetadataCache.class.getClassLoader().getResources(FOLDER);
            while (folders.hasMoreElements()) {
                URL folder = folders.nextElement();
                if ("file".equals(folder.getProtocol())) {
                    File[] files = new File(URLDecoder.decode(folder.getPath(), "UTF-8")).listFiles();
                    for (File file : files == null ? new File[0] : files) {
                        addPrefix(prefixes, file.getName());
                    }
                } else if ("jar".equals(folder.getProtocol())) {
                    JarURLConnection connection = (JarURLConnection) folder.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        Enumeration<JarEntry> entries = jar.entries();
                        while (entries.hasMoreElements()) {
                            String entry = entries.nextElement().getName();
                            if (entry.startsWith(FOLDER) && entry.indexOf('/', FOLDER.length()) < 0) {
                                addPrefix(prefixes, entry.substring(FOLDER.length()));
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new KDBizException("Metadata files can't be listed: " + e.getMessage());
        }
        return prefixes;
    }

    private static void addPrefix(Set<String> prefixes, String fileName) {
        if (fileName.endsWith(".json")) {
            prefixes.add(fileName.substring(0, fileName.length() - ".json".length()));
        }
    }
}
