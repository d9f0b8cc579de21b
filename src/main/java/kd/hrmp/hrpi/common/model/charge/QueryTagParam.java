package kd.hrmp.hrpi.common.model.charge;

import java.util.Date;

/**
 * One question of a charge tag query: is this person a charge person of this administrative
 * organisation on this date?
 */
public class QueryTagParam {

    private Long personId;

    private Long depId;

    private Date date;

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    /**
     * The id of the administrative organisation.
     */
    public Long getDepId() {
        return depId;
    }

    public void setDepId(long depId) {
        this.depId = depId;
    }

    /**
     * The day the question is asked for.
     */
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public String toString() {
        return "QueryTagParam{personId=" + personId + ", depId=" + depId + ", date=" + date + "}";
    }
}
