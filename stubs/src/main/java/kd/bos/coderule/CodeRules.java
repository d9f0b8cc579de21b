/*
 * Stand-in for the platform: the code rule engine, numbering objects by the rules of
 * coderule/rules.properties with serials kept in the store.
 */
package kd.bos.coderule;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectConverter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.EntityQuery;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * Numbers objects by the code rule of their entity. A rule (read from the class-path resource
 * {@value #RULES}) gives the shape of a number and the sort item: the value that keeps a serial of
 * its own. The last serial handed out for a rule and sort item value is kept in a
 * {@value #MAX_SERIAL} row (coderuleid, sortitemvalue, maxserial), the same rows the module's
 * CodeRuleNumberHelper reads, so numbers stay unique from one run to the next.
 * <p>
 * Serials are reserved one request at a time on a thread of their own, outside any transaction
 * of the caller: a reserved serial stays reserved even when the caller's work is rolled back, so
 * no two callers, however their transactions end, get the same number.
 */
public final class CodeRules {

    static final String MAX_SERIAL = "bos_coderule_maxserial";

    private static final String RULES = "coderule/rules.properties";

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}]+)}");

    private static final String SERIAL = "serial";

    private static final String ORG = "org";

    private static final Log LOGGER = LogFactory.getLog(CodeRules.class);

    private static final ExecutorService SERIAL_KEEPER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "coderule-serial");
        thread.setDaemon(true);
        return thread;
    });

    private static volatile Map<String, Rule> rules;

    private CodeRules() {
    }

    /**
     * One number for each object, in the objects' order, by the rule of the entity. The
     * organisation, when given, fills the rule's {org} placeholder.
     *
     * @throws KDBizException when the entity has no code rule or a field of the rule can't be read
     */
    public static List<String> numbers(String entityNumber, List<DynamicObject> objects, Object orgId) {
        if (objects.isEmpty()) {
            return new ArrayList<>(0);
        }
        Rule rule = ruleOf(entityNumber);
        // Objects that share a sort item value take consecutive serials of one reservation.
        Map<String, List<Integer>> positionsBySortItem = new LinkedHashMap<>();
        List<Map<String, String>> values = new ArrayList<>(objects.size());
        for (int i = 0; i < objects.size(); i++) {
            Map<String, String> objectValues = rule.readValues(objects.get(i), orgId);
            values.add(objectValues);
            positionsBySortItem.computeIfAbsent(rule.sortItem(objectValues), key -> new ArrayList<>()).add(i);
        }
        String[] numbers = new String[objects.size()];
        for (Map.Entry<String, List<Integer>> group : positionsBySortItem.entrySet()) {
            List<Integer> positions = group.getValue();
            long serial = reserve(rule.id, group.getKey(), positions.size());
            for (Integer position : positions) {
                numbers[position] = rule.number(values.get(position), serial++);
            }
        }
        List<String> result = new ArrayList<>(numbers.length);
        Collections.addAll(result, numbers);
        LOGGER.debug("code rule {} numbered {} objects of {}", rule.id, result.size(), entityNumber);
        return result;
    }

    /**
     * Forgets the serials of the rule for the sort item value, so that its numbering starts again
     * at 1.
     */
    public static void clean(String codeRuleId, String sortItemValue) {
        runAlone(() -> {
            QFilter filter = new QFilter("coderuleid", "=", codeRuleId)
                    .and(new QFilter("sortitemvalue", "=", sortItemValue == null ? "" : sortItemValue));
            List<Object> ids = new ArrayList<>();
            for (DynamicObject row : EntityQuery.find(MAX_SERIAL, new QFilter[]{filter}, null, 0, -1)) {
                ids.add(row.getPkValue());
            }
            int removed = EntityStore.get().delete(EntityMetadataCache.getDataEntityType(MAX_SERIAL), ids);
            LOGGER.info("code rule {} serials of \"{}\" cleaned ({} rows)", codeRuleId, sortItemValue, removed);
            return removed;
        });
    }

    /**
     * Reserves count serials of the rule for the sort item value and returns the first.
     */
    private static long reserve(String codeRuleId, String sortItemValue, int count) {
        return runAlone(() -> {
            QFilter filter = new QFilter("coderuleid", "=", codeRuleId)
                    .and(new QFilter("sortitemvalue", "=", sortItemValue));
            List<DynamicObject> rows = EntityQuery.find(MAX_SERIAL, new QFilter[]{filter}, null, 0, -1);
            DynamicObject row;
            long maxSerial = 0L;
            if (rows.isEmpty()) {
                MainEntityType type = EntityMetadataCache.getDataEntityType(MAX_SERIAL);
                row = type.createInstance();
                row.set("coderuleid", codeRuleId);
                row.set("sortitemvalue", sortItemValue);
            } else {
                row = rows.get(0);
                for (DynamicObject candidate : rows) {
                    maxSerial = Math.max(maxSerial, candidate.getLong("maxserial"));
                }
            }
            row.set("maxserial", maxSerial + count);
            EntityStore.get().save(Collections.singletonList(row));
            return maxSerial + 1;
        });
    }

    /**
     * Runs the work on the serial keeper's thread and waits for it.
     */
    private static <T> T runAlone(Callable<T> work) {
        Future<T> future = SERIAL_KEEPER.submit(work);
        try {
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new KDBizException("Interrupted while reserving code rule serials.");
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new KDBizException("Code rule serials can't be kept: " + cause);
        }
    }

    private static Rule ruleOf(String entityNumber) {
        Rule rule = loadRules().get(entityNumber);
        if (rule == null) {
            throw new KDBizException(String.format("No code rule is set for entity %s.", entityNumber));
        }
        return rule;
    }

    private static Map<String, Rule> loadRules() {
        Map<String, Rule> loaded = rules;
        if (loaded != null) {
            return loaded;
        }
        Properties properties = new Properties();
        try (InputStream in = CodeRules.class.getClassLoader().getResourceAsStream(RULES)) {
            if (in == null) {
                throw new KDBizException("The code rules " + RULES + " are not on the class path.");
            }
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new KDBizException("The code rules can't be read: " + e.getMessage());
        }
        loaded = new LinkedHashMap<>();
        for (String key : properties.stringPropertyNames()) {
            if (key.endsWith(".number")) {
                String entityNumber = key.substring(0, key.length() - ".number".length());
                String id = properties.getProperty(entityNumber + ".id", entityNumber).trim();
                loaded.put(entityNumber, new Rule(id.isEmpty() ? entityNumber : id, properties.getProperty(key).trim(),
                        properties.getProperty(entityNumber + ".sortitem", "").trim()));
            }
        }
        rules = loaded;
        return loaded;
    }

    /**
     * One code rule: its id, the shape of its numbers and of its sort item value.
     */
    private static final class Rule {

        private final String id;

        private final String numberPattern;

        private final String sortItemPattern;

        private Rule(String id, String numberPattern, String sortItemPattern) {
            this.id = id;
            this.numberPattern = numberPattern;
            this.sortItemPattern = sortItemPattern;
            if (!numberPattern.contains("{" + SERIAL)) {
                throw new KDBizException(String.format("The code rule %s has no serial in %s.", id, numberPattern));
            }
        }

        /**
         * The text of each placeholder of the rule, other than the serial, for the object.
         */
        private Map<String, String> readValues(DynamicObject object, Object orgId) {
            Map<String, String> values = new LinkedHashMap<>();
            for (String pattern : new String[]{numberPattern, sortItemPattern}) {
                Matcher matcher = PLACEHOLDER.matcher(pattern);
                while (matcher.find()) {
                    String name = matcher.group(1).trim();
                    if (!name.startsWith(SERIAL) && !values.containsKey(name)) {
                        values.put(name, ORG.equals(name) ? orgText(object, orgId) : text(valueOf(object, name)));
                    }
                }
            }
            return values;
        }

        private String sortItem(Map<String, String> values) {
            return fill(sortItemPattern, values, 0L);
        }

        private String number(Map<String, String> values, long serial) {
            return fill(numberPattern, values, serial);
        }

        private String fill(String pattern, Map<String, String> values, long serial) {
            Matcher matcher = PLACEHOLDER.matcher(pattern);
            StringBuffer text = new StringBuffer();
            while (matcher.find()) {
                String name = matcher.group(1).trim();
                String replacement;
                if (name.startsWith(SERIAL)) {
                    int width = name.contains(":") ? Integer.parseInt(name.substring(name.indexOf(':') + 1).trim()) : 0;
                    String digits = String.valueOf(serial);
                    StringBuilder padded = new StringBuilder();
                    for (int i = digits.length(); i < width; i++) {
                        padded.append('0');
                    }
                    replacement = padded.append(digits).toString();
                } else {
                    replacement = values.get(name);
                }
                matcher.appendReplacement(text, Matcher.quoteReplacement(replacement));
            }
            matcher.appendTail(text);
            return text.toString();
        }

        private static String orgText(DynamicObject object, Object orgId) {
            if (orgId != null && !String.valueOf(orgId).trim().isEmpty()) {
                return String.valueOf(orgId).trim();
            }
            return object.containsProperty(ORG + "_id") ? String.valueOf(object.getLong(ORG + "_id")) : "";
        }

        /**
         * The value at the dotted path; a reference object that lacks the next field is read
         * whole from the store.
         */
        private Object valueOf(DynamicObject object, String path) {
            Object current = object;
            for (String name : path.split("\\.")) {
                if (!(current instanceof DynamicObject)) {
                    return null;
                }
                DynamicObject currentObject = (DynamicObject) current;
                if (!currentObject.containsProperty(name)) {
                    currentObject = loadWhole(currentObject);
                }
                if (currentObject == null || !currentObject.containsProperty(name)) {
                    throw new KDBizException(String.format("The code rule %s reads %s, which %s lacks.", id, path,
                            object.getDataEntityType().getName()));
                }
                boolean reference = currentObject.getDynamicObjectType().getProperty(name) instanceof BasedataProp;
                current = reference ? currentObject.getDynamicObject(name) : currentObject.get(name);
            }
            return current;
        }

        private static DynamicObject loadWhole(DynamicObject object) {
            String entityNumber = object.getDataEntityType().getName();
            Long id = ObjectConverter.toLong(object.getPkValue());
            if (entityNumber == null || id == null || id == 0L || !EntityMetadataCache.exists(entityNumber)) {
                return null;
            }
            return EntityStore.get().loadById(EntityMetadataCache.getDataEntityType(entityNumber), id);
        }

        /**
         * The text a value gives in a number: a reference gives its number (its id if it has
         * none), nothing gives an empty text.
         */
        private static String text(Object value) {
            if (value instanceof DynamicObject) {
                DynamicObject reference = (DynamicObject) value;
                if (reference.containsProperty("number")) {
                    return text(reference.get("number"));
                }
                return String.valueOf(reference.getPkValue());
            }
            String text = ObjectConverter.toText(value);
            return text == null ? "" : text.trim();
        }
    }
}
