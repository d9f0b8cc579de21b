package kd.hrmp.hrpi.common;

/**
 * Constants shared by the charge-person (responsible person) services.
 * <p>
 * Its implementers keep the entity numbers and field names they need as their own constants, so
 * this interface only marks them as part of the charge-person feature.
 */
public interface HRPIChargePersonConstants {
}
