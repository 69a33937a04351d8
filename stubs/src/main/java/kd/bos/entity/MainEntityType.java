// Stand-in for the host platform: the type of an entity's header; getAlias() is its table.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name, String table) {
        super(name, table, "fid", null);
    }
}
