package kd.hrmp.hrpi.common;

/**
 * Constants shared by the person-revision helpers.
 * <p>
 * Its implementers keep the entity numbers and field names they need as their own constants, so
 * this interface only marks them as part of the person-revision feature.
 */
public interface HRPIPersonReviseConstants {
}
