/*
 * Declares id lookups for admin orgs, positions, standard jobs and jobs, each in a single-id form,
 * a list form and a list-plus-Date form.
 */
package kd.hrmp.hrpi.business.domian.service;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface IHbpmService {

    Map<Long, Long> getAdminOrgHis(List<Long> adminOrgHis);

    Map<Long, Long> getPosHis(List<Long> positionHis);

    Map<Long, Long> getStdPosHis(List<Long> standardJobHis);

    Map<Long, Long> getJobHis(List<Long> jobIds);

    Long getAdminOrgHis(Long adminOrgHis);

    Long getPosHis(Long positionHis);

    Long getStdPosHis(Long standardJobHis);

    Long getJobHis(Long jobId);

    /**
     * 通过管理组织版本id，匹配版本语言版本
     * @param adminOrgHis
     * @param adminOrgId
     * @return
     */
    Map<Long, Long> getAdminOrgHis(List<Long> adminOrgHis, Date adminOrgId);

    /**
     * Here the list parameter is still named adminOrgHis and the Date is named posHis; arguments
     * are matched by position, list first and then date.
     */
    Map<Long, Long> getPosHis(List<Long> adminOrgHis, Date posHis);

    Map<Long, Long> getStdPosHis(List<Long> adminOrgHis, Date standardJobHis);

    Map<Long, Long> getJobHis(List<Long> adminOrgHis, Date jobId);

}
