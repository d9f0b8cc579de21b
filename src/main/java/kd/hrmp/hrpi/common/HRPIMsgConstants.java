package kd.hrmp.hrpi.common;

/**
 * Ids of the preset change actions (hpfs_chgaction) that the module's messages carry as their
 * action id.
 */
public interface HRPIMsgConstants {

    /**
     * Change action of an attachment revision: sent with the revise request and with the message
     * published when the revision has been done; also the change category of that message.
     */
    String ACTIONID_ATTACHREVISION = "1030";

    /**
     * Change action of the occupation headcount message published after assignments were
     * initialised.
     */
    String ACTIONID_OCCUPATION_HEADCOUNT = "1040";
}
