/*
 * Stand-in for the platform: what a service-length extension receives and fills in.
 */
package kd.sdk.hr.hrmp.hrpi.extpoint.dto;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * What an extension that calculates service lengths receives: the employees, the date range, the
 * precision, for the company calculations the person-identity maps, and the result map to fill
 * (by employee id, then by date-range key, the length in years). An extension that does the
 * calculation fills the result map and marks itself with {@link #setEnableExt(boolean)}; when no
 * extension does, {@link #isEnableExt()} stays false and the built-in calculation is used.
 */
public class PersonSerLenDto {

    private final List<Long> employeeIds;

    private final Date startDate;

    private final Date endDate;

    private final BigDecimal precision;

    private final Map<Long, Long> empIdPIDMap;

    private final Map<Long, Long> allPerIdPIDMap;

    private final Map<Long, Map<String, Double>> serLenMap;

    private boolean enableExt;

    /**
     * For the social service length, which needs no person identities.
     *
     * @param employeeIds the employees to calculate for
     * @param startDate the first day of the range
     * @param endDate the last day of the range
     * @param precision the precision of the lengths (0.5 or 1)
     * @param serLenMap the result map to fill
     */
    public PersonSerLenDto(List<Long> employeeIds, Date startDate, Date endDate, BigDecimal precision,
            Map<Long, Map<String, Double>> serLenMap) {
        this(employeeIds, startDate, endDate, precision, null, null, serLenMap);
    }

    /**
     * For the company service lengths.
     *
     * @param employeeIds the employees to calculate for
     * @param startDate the first day of the range
     * @param endDate the last day of the range
     * @param precision the precision of the lengths (0.5 or 1)
     * @param empIdPIDMap the person identity of each employee
     * @param allPerIdPIDMap every person id of those identities, with its identity
     * @param serLenMap the result map to fill
     */
    public PersonSerLenDto(List<Long> employeeIds, Date startDate, Date endDate, BigDecimal precision,
            Map<Long, Long> empIdPIDMap, Map<Long, Long> allPerIdPIDMap, Map<Long, Map<String, Double>> serLenMap) {
        this.employeeIds = employeeIds;
        this.startDate = startDate;
        this.endDate = endDate;
        this.precision = precision;
        this.empIdPIDMap = empIdPIDMap;
        this.allPerIdPIDMap = allPerIdPIDMap;
        this.serLenMap = serLenMap;
    }

    public List<Long> getEmployeeIds() {
        return employeeIds;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public BigDecimal getPrecision() {
        return precision;
    }

    /**
     * The person identity of each employee; null for the social service length.
     */
    public Map<Long, Long> getEmpIdPIDMap() {
        return empIdPIDMap;
    }

    /**
     * Every person id of the employees' identities, with its identity; null for the social service
     * length.
     */
    public Map<Long, Long> getAllPerIdPIDMap() {
        return allPerIdPIDMap;
    }

    /**
     * The result map the extension fills: by employee id, then by date-range key, the length.
     */
    public Map<Long, Map<String, Double>> getSerLenMap() {
        return serLenMap;
    }

    /**
     * Whether an extension did the calculation.
     */
    public boolean isEnableExt() {
        return enableExt;
    }

    public void setEnableExt(boolean enableExt) {
        this.enableExt = enableExt;
    }
}
