// Stand-in for the host platform: a business object (header, entry row, multi-select row) typed by the metadata, or a
// plain query row keyed by the select names. A reference property holds the id and returns the referenced object,
// loaded on first use; `x_id` reads and writes the id.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.Orm;

public class DynamicObject {

    private static final DynamicObjectType PLAIN = new DynamicObjectType("", "", "id", null);

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type == null ? PLAIN : type;
    }

    public boolean containsProperty(String name) {
        String key = name.toLowerCase();
        return type == null ? values.containsKey(key) : "id".equals(key) || type.getProperty(key) != null;
    }

    public Object getPkValue() {
        return get("id");
    }

    public Object get(String name) {
        String key = name.toLowerCase();
        if (type == null) {
            if (!values.containsKey(key)) {
                return key.endsWith(".id") ? values.get(key.substring(0, key.length() - 3)) : values.get(key + ".id");
            }
            return values.get(key);
        }
        DynamicProperty p = type.getProperty(key);
        if (p == null) {
            DynamicProperty ref = refOf(key);
            if (ref != null) {
                return refId(ref);
            }
            int dot = key.indexOf('.');
            if (dot > 0) {
                Object head = get(key.substring(0, dot));
                return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(dot + 1)) : null;
            }
            Object v = values.get(key);
            return v == null && ("id".equals(key) || "seq".equals(key)) ? (Object) ("id".equals(key) ? 0L : 0) : v;
        }
        Object v = values.get(key);
        if (p.isCollection()) {
            if (v == null) {
                v = new DynamicObjectCollection(p.getItemType());
                values.put(key, v);
            }
            return v;
        }
        if (p.isRef()) {
            if (v == null || v instanceof DynamicObject) {
                return v;
            }
            long id = Orm.toLong(v);
            DynamicObject target = id == 0 ? null : Orm.loadRef(p.getRefEntity(), id);
            if (target != null) {
                values.put(key, target);
            }
            return target;
        }
        return v == null ? p.defaultValue() : v;
    }

    public void set(String name, Object value) {
        String key = name.toLowerCase();
        DynamicProperty ref = type == null ? null : refOf(key);
        values.put(ref != null ? ref.getName().toLowerCase() : key, value);
    }

    /** the stored value without loading a reference (an id, a DynamicObject or null) */
    public Object getRaw(String name) {
        return values.get(name.toLowerCase());
    }

    public long getLong(String name) {
        String key = name.toLowerCase();
        DynamicProperty ref = type == null ? null : refOf(key);
        if (ref == null && type != null) {
            DynamicProperty p = type.getProperty(key.endsWith(".id") ? key.substring(0, key.length() - 3) : key);
            ref = p != null && p.isRef() ? p : null;
        }
        return ref != null ? refId(ref) : Orm.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public String getString(String name) {
        Object v = getLongIfRef(name);
        return v == null ? null : v.toString();
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : new DynamicObjectCollection();
    }

    public ILocaleString getLocaleString(String name) {
        String text = getString(name);
        return () -> text;
    }

    private Object getLongIfRef(String name) {
        DynamicProperty p = type == null ? null : type.getProperty(name);
        return p != null && p.isRef() || type != null && refOf(name.toLowerCase()) != null ? getLong(name) : get(name);
    }

    /** the reference named by `x_id` */
    private DynamicProperty refOf(String key) {
        if (!key.endsWith("_id")) {
            return null;
        }
        DynamicProperty p = type.getProperty(key.substring(0, key.length() - 3));
        return p != null && p.isRef() ? p : null;
    }

    private long refId(DynamicProperty ref) {
        return Orm.toLong(values.get(ref.getName().toLowerCase()));
    }

    @Override
    public String toString() {
        return type == null ? values.toString() : type.getName() + "#" + getPkValue();
    }
}
