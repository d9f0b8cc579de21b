/*
 * Stand-in for the platform: what an extension that adjusts a synchronised user receives.
 */
package kd.hr.hbp.common.ext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.model.UserParam;

/**
 * Hands an extension the user parameter built for a person together with that person. The
 * parameter is the very object that is later saved, so whatever the extension changes on it is
 * what gets saved.
 */
public class SyncParamModel {

    private final UserParam userParam;

    private final DynamicObject person;

    /**
     * @param userParam the user parameter built for the person
     * @param person the person the user is synchronised from
     */
    public SyncParamModel(UserParam userParam, DynamicObject person) {
        this.userParam = userParam;
        this.person = person;
    }

    /**
     * The user parameter to adjust.
     */
    public UserParam getUserParam() {
        return userParam;
    }

    /**
     * The person the user is synchronised from.
     */
    public DynamicObject getPerson() {
        return person;
    }
}
