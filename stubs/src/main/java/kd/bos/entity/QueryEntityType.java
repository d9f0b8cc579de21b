/*
 * Stand-in for the platform: the type of plain query rows: one property per selected field.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class QueryEntityType extends DynamicObjectType {

    private static final long serialVersionUID = 1L;

    private final String entityName;

    public QueryEntityType(String entityName) {
        super(entityName);
        this.entityName = entityName;
    }

    /**
     * The entity the rows were queried from.
     */
    public String getEntityName() {
        return entityName;
    }
}
