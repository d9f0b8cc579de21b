/*
 * Builds reusable validation predicates for request parameters held in a map, a list or a single
 * object. Each predicate adds localized messages to the error set given when the helper was
 * created and always returns false, so callers read the result from that set rather than from
 * test. Composing them with Predicate.or runs every check in turn, while Predicate.and would stop
 * after the first. The nested match-argument check recurses through legalKeyMap and uses a second
 * helper with its own set to learn whether one sub-check failed.
 */
package kd.hrmp.hrpi.business.helper;

import com.alibaba.fastjson.JSONObject;
import com.kingdee.bos.qing.util.MapUtils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Predicate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.hrmp.hrpi.business.infrastructure.utils.DateUtil;

/**
 * The type parameter is used only for the allowed-values list in validateLimit.
 */
public class ValidateHelper<T> {

    /**
     * Holds the set passed to the constructor itself, not a copy, so every message a predicate
     * reports lands in the caller's set.
     */
    private final Set<String> errSet;

    private ValidateHelper(Set<String> errList) {
        this.errSet = errList;
    }

    /**
     * Returns a raw-typed helper; several helpers built on one set all report into that set.
     */
    public static ValidateHelper getInstance(Set<String> errList) {
        return new ValidateHelper(errList);
    }

    /**
     * QFilter 类型
     */
    public static Function<Object, Boolean> isQFilterType = obj -> obj instanceof QFilter;

    /**
     * Type tests for validateArgType; each returns false for null, but validateArgType never
     * passes null to them.
     */
    public static Function<Object, Boolean> isDateType = obj -> obj instanceof Date;

    public static Function<Object, Boolean> isIntegerType = obj -> obj instanceof Integer;

    public static Function<Object, Boolean> isDoubleType = obj -> obj instanceof Double;

    public static Function<Object, Boolean> isMapType = obj -> obj instanceof Map;

    public static Function<Object, Boolean> isBooleanType = obj -> obj instanceof Boolean;

    public static Function<Object, Boolean> isLongType = obj -> obj instanceof Long;

    public static Function<Object, Boolean> isStringType = obj -> obj instanceof String;

    public static Function<Object, Boolean> isListType = obj -> obj instanceof List;

    /**
     * Writes to the set passed in, not to any helper's own error set.
     */
    public static void addErrorMsg(boolean condition, Set<String> errorSet, String errMsg){
        if (condition){
            errorSet.add(errMsg);
        }
    }

    public Predicate<Map> validateReqMapNotNull() {
        Predicate<Map> predicate = map -> {
            // A null map and an empty map produce the same single message.
            if (null == map || map.size() == 0) {
                errSet.add(ResManager.loadKDString("入参必填，请检查请求参数；", "ValidateHelper_6", "hrmp-hrpi-business"));
            }
            // Returning false lets an or-chain go on to the next predicate.
            return false;
        };
        return predicate;
    }

    public Predicate<Map> validateMustInput(String... keys) {
        Predicate<Map> predicate = map -> {
            // The map itself must be non-null, because map.get is called on it directly.
            Arrays.asList(keys).forEach(oneKey -> {
                // A key counts as missing if it is absent or null, or holds an empty collection,
                // an empty map or an empty string; for example {"a": ""} checked for "a" reports
                // one error.
                if (null == map.get(oneKey) || ((map.get(oneKey) instanceof Collection) && CollectionUtils.isEmpty((Collection) map.get(oneKey))) ||
                        (map.get(oneKey) instanceof Map) && MapUtils.isEmpty((Map) map.get(oneKey)) ||
                        (map.get(oneKey) instanceof String) && StringUtils.isEmpty(map.get(oneKey))) {
                    errSet.add(ResManager.loadKDString("入参“%s”必填，请检查请求参数；", "ValidateHelper_0", "hrmp-hrpi-business", oneKey));
                }
            });
            return false;
        };
        return predicate;
    }

    public Predicate<Map> validateArgType(Function<Object, Boolean> argType, String... keys) {
        Predicate<Map> predicate = map -> {
            Arrays.stream(keys).forEach(key -> {
                // Absent or null values are skipped, so a key is both typed and required only when
                // validateMustInput is also applied.
                Optional optional = Optional.ofNullable(map.get(key));
                optional.ifPresent(value -> {
                    if (!argType.apply(value)) {
                        errSet.add(ResManager.loadKDString("入参“%s”的value值类型错误，请检查请求参数；", "ValidateHelper_2", "hrmp-hrpi-business", key));
                    }
                });
            });
            return false;
        };
        return predicate;
    }

    /**
     * Checks the whole request object and names it "request" in the message; a null object passes.
     */
    public Predicate<Object> validateArgType(Function<Object, Boolean> argType) {
        Predicate<Object> predicate = obj -> {
            Optional.ofNullable(obj).ifPresent(o -> {
                    if (!argType.apply(o)) {
                        errSet.add(ResManager.loadKDString("入参“%s”的value值类型错误，请检查请求参数；",
                                "ValidateHelper_2", "hrmp-hrpi-business", "request"));
                    }
            });
            return false;
        };
        return predicate;
    }

    public Predicate<Map> validateLimit(String key, List<T> limitInPut) {
        Predicate<Map> predicate = map -> {
            Optional optional = Optional.ofNullable(map.get(key));
            // Tells an explicit null apart from an absent key: with limit [1, 2], {} passes, {k:
            // null} fails with null as the current value, and {k: 3} fails.
            boolean hasKeyValueNull = map.containsKey(key) && (null == map.get(key));
            optional.ifPresent(value -> {
                // Membership uses equals, so a Long 1 is not found in a list of Integer 1.
                if (!limitInPut.contains(value)) {
                    errSet.add(ResManager.loadKDString("入参 {0} 只允许输入 {1} , 当前值为 {2} ;", "ValidateHelper_1", "hrmp-hrpi-business", key
                            , JSONObject.toJSONString(limitInPut), value));
                }
            });
            if (hasKeyValueNull) { // 空值处理
                errSet.add(ResManager.loadKDString("入参 {0} 只允许输入 {1} , 当前值为 {2} ;", "ValidateHelper_1", "hrmp-hrpi-business", key
                        , JSONObject.toJSONString(limitInPut), null));
            }
            return false;
        };
        return predicate;
    }

    public Predicate<Map> validateListSize(String key, int listSize) {
        Predicate<Map> predicate = map -> {
            Optional optionalList = Optional.ofNullable(map.get(key));
            optionalList.ifPresent(list -> {
                // Values that are not lists are ignored, and a list whose size equals the limit
                // passes.
                if (list instanceof List && ((List) list).size() > listSize) {
                    errSet.add(ResManager.loadKDString("入参 {0} 允许传入最大数量为: {1} , 当前入参数量为: {2} ;",
                            "ValidateHelper_3", "hrmp-hrpi-business", key, listSize, ((List) list).size()));
                }
            });
            return false;
        };
        return predicate;
    }

    public Predicate<List> validateListSize(int listSizeLimit) {
        Predicate<List> predicate = list -> {
            // The list must not be null, since Optional.of throws NullPointerException on null;
            // the message has no key name because none is given.
            Optional.of(list).ifPresent(l -> {
                if (l.size() > listSizeLimit) {
                    errSet.add(ResManager.loadKDString("入参 {0} 允许传入最大数量为: {1} , 当前入参数量为: {2} ;",
                            "ValidateHelper_3", "hrmp-hrpi-business", null, listSizeLimit, l.size()));
                }
            });
            return false;
        };
        return predicate;
    }

    public Predicate<Map> validateOneOfItemsMustInput(String ... keys) {
        Predicate<Map> predicate = map -> {
            // An empty string counts as filled here, unlike in validateMustInput; only null, an
            // empty collection or an empty map count as not filled.
            AtomicReference<Boolean> mustInputOnePut = new AtomicReference<>(Boolean.FALSE);
            Arrays.asList(keys).forEach(oneKey -> {
                if (null != map.get(oneKey)) {
                    if (!((map.get(oneKey) instanceof Collection) && CollectionUtils.isEmpty((Collection) map.get(oneKey)))) {
                        if (!(map.get(oneKey) instanceof Map && MapUtils.isEmpty((Map) map.get(oneKey)))) {
                            mustInputOnePut.set(Boolean.TRUE);
                        }
                    }
                }
            });
            if (!mustInputOnePut.get()) {
                // The keys appear in the message as a JSON array, for example ["a","b"].
                errSet.add(ResManager.loadKDString("至少填写一个入参“%s”，请检查请求参数；", "ValidateHelper_9", "hrmp-hrpi-business", JSONObject.toJSONString(keys)));
            }
            return false;
        };
        return predicate;
    }

    public Predicate<List> validateReqListNotNull() {
        Predicate<List> predicate = list -> {
            if (null == list || list.size() == 0) {
                errSet.add(ResManager.loadKDString("入参必填，请检查请求参数；", "ValidateHelper_6", "hrmp-hrpi-business"));
            }
            return false;
        };
        return predicate;
    }

    public Predicate<Map> validateSimilarityLimit(String similarity) {
        Predicate<Map> predicate = map -> {
            Optional<Object> optionalO = Optional.ofNullable(map.get(similarity));
            optionalO.ifPresent(value -> {
                BigDecimal zero = new BigDecimal(0);
                BigDecimal one = new BigDecimal(1);
                BigDecimal thisV;
                // Any value that is not a Double, such as Integer 1 or a Float, fails. Doubles
                // pass only within the closed range [0, 1], so 1.0 passes and 1.5 fails.
                if ((!(value instanceof Double)) || ((thisV = BigDecimal.valueOf((Double) value)).compareTo(zero) < 0)
                        || thisV.compareTo(one) > 0) {
                    errSet.add(ResManager.loadKDString("入参“%s”限定double类型数据，范围为[0，1]，请检查请求参数。",
                            "ValidateHelper_4", "hrmp-hrpi-business", similarity));
                }
            });
            return false;
        };
        return predicate;
    }

    public Predicate<Map> validateMatchArgs(String matchArgs) {
        Predicate<Map> predicate = map -> {
            // These are the only top-level keys the match-argument map may hold; legal starts true
            // and is passed down so that any failure can clear it.
            List<String> outKeys = Arrays.asList("hrpi_pereduexp", "hrpi_preworkexp");
            AtomicReference<Boolean> legal = new AtomicReference<>(Boolean.TRUE);
            Optional<Object> optionalO = Optional.ofNullable(map.get(matchArgs));
            optionalO.ifPresent(valueMap -> {
                legalKeyMap(matchArgs, outKeys, legal, valueMap);
            });
            return false;
        };
        return predicate;
    }

    /**
     * Reports a value that is not a map, then each key outside outKeys, then the case where none
     * of outKeys is filled. For example, {"x": 1} gives both a key-range error and an at-least-one
     * error.
     */
    private void legalKeyMap(String matchArgs, List<String> outKeys, AtomicReference<Boolean> legal, Object valueMap) {
        if (!(valueMap instanceof Map)) {
            errSet.add(ResManager.loadKDString("入参“%s”的value值类型错误，请检查请求参数；", "ValidateHelper_2", "hrmp-hrpi-business", matchArgs));
            legal.set(Boolean.FALSE);
        } else {
            ((Map) valueMap).keySet().forEach(outKey -> {
                if (!outKeys.contains(outKey)) {
                    legal.set(Boolean.FALSE);
                    errSet.add(ResManager.loadKDString("入参“{0}”限定输入key的范围为{1}，当前值Key值为{2}，请检查请求参数；",
                            "ValidateHelper_5", "hrmp-hrpi-business", matchArgs, JSONObject.toJSONString(outKeys), outKey));
                }
            });
            // The fresh set stays empty exactly when the at-least-one check passed, which lets
            // that result be read apart from the errors already collected.
            Set<String> oneOfErrSet = new HashSet<>();
            ValidateHelper.getInstance(oneOfErrSet).validateOneOfItemsMustInput(outKeys.toArray(new String[0])).test((Map) valueMap);
            boolean oneOfThemInput = oneOfErrSet.isEmpty();
            errSet.addAll(oneOfErrSet);
            if (!oneOfThemInput) {
                legal.set(Boolean.FALSE);
            }
            // Nested lists are examined only when the outer map is fully valid. Because the same
            // legal reference is shared, a failure in any nested item also marks the outer result
            // invalid.
            if (legal.get()){
                Optional<Object> optionalEdu = Optional.ofNullable(((Map) valueMap).get("hrpi_pereduexp"));
                optionalEdu.ifPresent(listMap -> {
                    // Only the first element is tested to be a Map; each element then goes through
                    // legalKeyMap, which reports any non-map element. A list that is empty or not
                    // a list is a type error.
                    if (listMap instanceof List && !CollectionUtils.isEmpty((List)listMap)
                            && ((List) listMap).get(0) instanceof Map) {
                        ((List) listMap).forEach(map -> legalKeyMap("hrpi_pereduexp"
                                , Arrays.asList("graduateschool_id", "admissiondate"),
                                legal, map));
                    } else {
                        // A non-list or empty hrpi_pereduexp is reported, but the hrpi_preworkexp
                        // check below still runs.
                        errSet.add(ResManager.loadKDString("入参“%s”的value值类型错误，请检查请求参数；", "ValidateHelper_2", "hrmp-hrpi-business", "hrpi_pereduexp"));
                        legal.set(Boolean.FALSE);
                    }
                });
                Optional<Object> optionalPreWork = Optional.ofNullable(((Map) valueMap).get("hrpi_preworkexp"));
                optionalPreWork.ifPresent(listMap -> {
                    if (listMap instanceof List && !CollectionUtils.isEmpty((List)listMap)
                            && ((List)listMap).get(0) instanceof Map) {
                        ((List) listMap).forEach(map -> {
                            // Work entries may hold only unitname, and because of the at-least-one
                            // check it must be filled; for example [{"unitname": "x"}] passes.
                            legalKeyMap("hrpi_preworkexp", Collections.singletonList("unitname")
                                    , legal, map);
                        });
                    } else {
                        errSet.add(ResManager.loadKDString("入参“%s”的value值类型错误，请检查请求参数；", "ValidateHelper_2", "hrmp-hrpi-business", "hrpi_preworkexp"));
                        legal.set(Boolean.FALSE);
                    }
                });
            }
        }
    }

    public Predicate<Map> validateDateRel(String dateBefore, String dateAfter) {
        Predicate<Map> predicate = map -> {
            AtomicReference<Date> before = new AtomicReference<>();
            // Values are converted by DateUtil.getDate, so strings and Date objects can both be
            // given.
            Optional.ofNullable(map.get(dateBefore)).ifPresent(d -> before.set(DateUtil.getDate(d)));
            AtomicReference<Date> after = new AtomicReference<>();
            Optional.ofNullable(map.get(dateAfter)).ifPresent(d -> after.set(DateUtil.getDate(d)));
            // The comparison runs only when both dates are non-null. The order must be strict, so
            // equal dates are reported as an error.
            if (null != before.get() && null != after.get() && !before.get().before(after.get())) {
                errSet.add(ResManager.loadKDString("入参“{0}”必须在“{1}”之前，请检查请求参数；",
                        "ValidateHelper_8", "hrmp-hrpi-business", dateBefore, dateAfter));
            }
            return false;
        };
        return predicate;
    }

    public Predicate<Map> validatePairInput(String keyOne, String keyTwo) {
        Predicate<Map> predicate = map -> {
            // An error is raised only when exactly one of the two keys has a non-null value; both
            // absent and both present pass, and a null value counts as absent.
            if ((null != map.get(keyOne)) && null == map.get(keyTwo)
                    || (null == map.get(keyOne)) && null != map.get(keyTwo)) {
                errSet.add(ResManager.loadKDString("入参“{0}”和“{1}”必须成对输入，请检查请求参数；",
                        "ValidateHelper_7", "hrmp-hrpi-business", keyOne, keyTwo));
            }
            return false;
        };
        return predicate;
    }

}
