/*
 * Stand-in for the platform: extension point that adjusts a person's system-user data before it is synced.
 */
package kd.hr.hbp.business.service.ext;

import kd.hr.hbp.common.ext.SyncParamModel;

/**
 * Extension point: when a person is synced to a system user, an extension may change the user
 * data in the model (the user parameters built from the person) before they are saved.
 */
public interface ISyncUserService {

    /**
     * Adjusts the user parameters of the model, in place.
     */
    void updateSyncUserParam(SyncParamModel model);
}
