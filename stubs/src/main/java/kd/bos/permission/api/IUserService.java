/*
 * Stand-in for the platform: the user service, maintaining system users.
 */
package kd.bos.permission.api;

import java.util.List;

import kd.bos.permission.model.UserParam;

/**
 * Maintains system users. Every method handles each user on its own and reports on its
 * {@link UserParam} (success, message, id).
 */
public interface IUserService {

    /**
     * Creates the users without an id and updates the others with their data maps.
     */
    void addOrUpdate(List<UserParam> users);

    /**
     * Takes the users out of use.
     */
    void disable(List<UserParam> users);

    /**
     * Locks the users' accounts.
     */
    void disableUser(List<UserParam> users);

    /**
     * Puts the users in use.
     */
    void enable(List<UserParam> users);

    /**
     * Unlocks the users' accounts.
     */
    void enableUser(List<UserParam> users);
}
