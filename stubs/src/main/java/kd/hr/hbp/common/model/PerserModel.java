/*
 * Stand-in for the platform: one person's service-length input and the computed company count.
 */
package kd.hr.hbp.common.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One person's input to the batch calculation of the company service count: the person and
 * employee, the date of joining the company, the adjustment to add, and the date the count runs
 * to. The calculation writes its result into {@code comserCount}.
 */
public class PerserModel {

    private long personId;

    private long employeeId;

    private Date joincomDate;

    private BigDecimal adjustTime;

    private Date useDate;

    private BigDecimal comserCount;

    public PerserModel() {
    }

    public long getPersonId() {
        return personId;
    }

    public void setPersonId(long personId) {
        this.personId = personId;
    }

    public long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(long employeeId) {
        this.employeeId = employeeId;
    }

    /**
     * The date the person joined the company.
     */
    public Date getJoincomDate() {
        return joincomDate;
    }

    public void setJoincomDate(Date joincomDate) {
        this.joincomDate = joincomDate;
    }

    /**
     * The adjustment of the company service length, added to the computed count.
     */
    public BigDecimal getAdjustTime() {
        return adjustTime;
    }

    public void setAdjustTime(BigDecimal adjustTime) {
        this.adjustTime = adjustTime;
    }

    /**
     * The date the count runs to.
     */
    public Date getUseDate() {
        return useDate;
    }

    public void setUseDate(Date useDate) {
        this.useDate = useDate;
    }

    /**
     * The computed company service count; null until the calculation has run.
     */
    public BigDecimal getComserCount() {
        return comserCount;
    }

    public void setComserCount(BigDecimal comserCount) {
        this.comserCount = comserCount;
    }

    @Override
    public String toString() {
        return "PerserModel{personId=" + personId + ", employeeId=" + employeeId + ", joincomDate=" + joincomDate
                + ", adjustTime=" + adjustTime + ", useDate=" + useDate + ", comserCount=" + comserCount + "}";
    }
}
