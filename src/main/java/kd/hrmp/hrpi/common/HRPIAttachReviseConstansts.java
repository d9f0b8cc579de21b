package kd.hrmp.hrpi.common;

/**
 * Constants shared by the attachment-revision configuration code.
 * <p>
 * Its implementers keep the entity numbers and field names they need as their own constants, so
 * this interface only marks them as part of the attachment-revision feature.
 */
public interface HRPIAttachReviseConstansts {
}
