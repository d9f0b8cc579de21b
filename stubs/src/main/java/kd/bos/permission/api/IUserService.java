/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.permission.api;

import java.math.*;
import java.util.*;

public interface IUserService {

    void addOrUpdate(List<kd.bos.permission.model.UserParam> arg0);

    void disable(List<kd.bos.permission.model.UserParam> arg0);

    void disableUser(List<kd.bos.permission.model.UserParam> arg0);

    void enable(List<kd.bos.permission.model.UserParam> arg0);

    void enableUser(List<kd.bos.permission.model.UserParam> arg0);
}
