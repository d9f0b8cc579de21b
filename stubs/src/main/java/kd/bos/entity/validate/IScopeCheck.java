/*
 * Stand-in for the platform: a field that limits its values to a range.
 */
package kd.bos.entity.validate;

public interface IScopeCheck {

    boolean checkScope(Object value);

    String getDataScopeMessage(Object value);
}
