/*
 * Declares one lookup from a depemp id to an ermanfile id.
 */
package kd.hrmp.hrpi.business.domian.service;

public interface IHRPIErmanfileService {
    Long getErmanfileId(Long depempId);
}
