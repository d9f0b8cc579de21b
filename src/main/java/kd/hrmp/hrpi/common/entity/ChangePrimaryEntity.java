package kd.hrmp.hrpi.common.entity;

import java.util.Date;

/**
 * What is known about a pending change of an employee's primary assignment: the date from which
 * the new primary assignment applies.
 */
public class ChangePrimaryEntity {

    private Date updateDate;

    /**
     * The date from which the change applies.
     */
    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    @Override
    public String toString() {
        return "ChangePrimaryEntity{updateDate=" + updateDate + "}";
    }
}
