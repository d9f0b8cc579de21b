package kd.hrmp.hrpi.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Constants of the module's remote query services: the allowed values of their request
 * parameters and the fields they leave out of their answers.
 */
public interface IRPCConstants {

    /**
     * System fields that the query services leave out of their answers and that comparisons of
     * business values ignore: version bookkeeping, audit and initialisation fields.
     * <p>
     * The set can be extended by its users (the selection helper adds its own system field names
     * to the set it is given), so it is a thread-safe mutable set that already holds those names.
     */
    Set<String> IGNORE_SET = new ConcurrentSkipListSet<>(Arrays.asList("iscurrentversion", "datastatus", "bsed", "bsled", "sourcevid",
            "firstbsed", "changebsed", "ismodify", "brfd", "hisversion", "changedescription", "vid",
            "creator", "createtime", "modifier", "modifiertime", "modifytime",
            "initstatus", "initbatch", "initdatasource", "multilanguagetext"));

    /**
     * Labour relation status period "in service" as a query value.
     */
    Long IN_LABOUR = 1010L;

    /**
     * Allowed values of "businessStatus": effective ("1") or ended ("2").
     */
    List<String> LIMIT_BUSINESS_STATUS_ENUM = Collections.unmodifiableList(Arrays.asList("1", "2"));

    /**
     * Allowed values of "businessStatus" where any status may be asked for: effective ("1"),
     * ended ("2") or all ("*").
     */
    List<String> LIMIT_BUSINESS_STATUS_ENUM_EXTRA = Collections.unmodifiableList(Arrays.asList("1", "2", "*"));

    /**
     * Allowed values of "sign" when employee-position relations are grouped by person: the
     * employee number or a field of the relation that refers to the person.
     */
    List<String> LIMIT_FILED_QEMPPOSORG = Collections.unmodifiableList(Arrays.asList(
            "number", "person", "employee", "depemp"));

    /**
     * Allowed values of "sign" when employee-position relations are looked up by organisation or
     * position.
     */
    List<String> LIMIT_POS_ENUM = Collections.unmodifiableList(Arrays.asList(
            "adminorg", "position", "stdposition", "job"));

    /**
     * Allowed values of "qTimeModel": before a date ("-1"), within a date range ("0") or from a
     * date on ("1").
     */
    List<String> LIMIT_TIMEMODEL_ENUM = Collections.unmodifiableList(Arrays.asList("-1", "0", "1"));

    /**
     * Allowed ids of "postatecls", the position state class (hbss_poststatecls).
     */
    List<Long> LIMIT_POSTATECLS_ENUM = Collections.unmodifiableList(Arrays.asList(1010L, 1020L, 1030L));

    /**
     * Allowed kinds of ids the person services accept.
     */
    List<String> LIMIT_PERSON_TYPE = Collections.unmodifiableList(Arrays.asList(
            "user", "person", "employee", "depemp"));
}
