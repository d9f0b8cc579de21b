/*
 * Declares lookups of a cmpemp record and its managing scope by id.
 */
package kd.hrmp.hrpi.business.domian.service;

public interface ICmpempService<T> {

    T getCmpemp(Long cmpId);

    T getManagingScope(Long cmpempId);

}
