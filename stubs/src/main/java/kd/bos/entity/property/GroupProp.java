// Stand-in for the host platform: a reference to a group (tree) entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class GroupProp extends DynamicProperty {

    public GroupProp(String name, String kind, String column, String refEntity, DynamicObjectType itemType) {
        super(name, kind, column, refEntity, itemType);
    }
}
