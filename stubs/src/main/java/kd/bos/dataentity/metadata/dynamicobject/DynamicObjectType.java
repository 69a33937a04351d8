// Stand-in for the host platform: the type of a header, entry, sub-entry or multi-select row.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

    private final String name;
    private final String alias;
    private final String pkColumn;
    private final String parentColumn;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    /** name: entity or entry key; alias: table; parentColumn: null for a header */
    public DynamicObjectType(String name, String alias, String pkColumn, String parentColumn) {
        this.name = name;
        this.alias = alias;
        this.pkColumn = pkColumn;
        this.parentColumn = parentColumn;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public String getPkColumn() {
        return pkColumn;
    }

    public String getParentColumn() {
        return parentColumn;
    }

    /** entries carry fseq */
    public boolean hasSeq() {
        return parentColumn != null && !"fpkid".equals(pkColumn);
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }
}
