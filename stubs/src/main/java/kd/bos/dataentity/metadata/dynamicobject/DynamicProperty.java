// Stand-in for the host platform: one property of an entity, entry or multi-select table, read from the metadata files.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    /** long, int, decimal, text, boolean, date, datetime, ref, mulref, entry */
    String kind;
    String name;
    String column;
    String refEntity;
    DynamicObjectType itemType;

    public DynamicProperty(String name, String kind, String column, String refEntity, DynamicObjectType itemType) {
        this.name = name;
        this.kind = kind;
        this.column = column;
        this.refEntity = refEntity;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public String getColumn() {
        return column;
    }

    public String getRefEntity() {
        return refEntity;
    }

    /** the type of the rows of an entry or of a multi-select table */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public boolean isCollection() {
        return "entry".equals(kind) || "mulref".equals(kind);
    }

    public boolean isRef() {
        return "ref".equals(kind);
    }

    /** the value an unset field reads as */
    public Object defaultValue() {
        switch (kind) {
            case "long":
                return 0L;
            case "int":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "text":
                return "";
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }
}
