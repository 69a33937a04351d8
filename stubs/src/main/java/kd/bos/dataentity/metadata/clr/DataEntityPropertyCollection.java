// Stand-in for the host platform: the properties of a type, looked up by name without regard to case.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityPropertyCollection extends ArrayList<DynamicProperty> {

    private static final long serialVersionUID = 1L;

    private final Map<String, DynamicProperty> byName = new HashMap<>();

    @Override
    public boolean add(DynamicProperty p) {
        byName.putIfAbsent(p.getName().toLowerCase(), p);
        return super.add(p);
    }

    public DynamicProperty get(String name) {
        return name == null ? null : byName.get(name.toLowerCase());
    }
}
