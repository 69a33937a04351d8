// Stand-in for the host platform (used by the example and the tests): loads a data file into the store through the
// ORM. Format: {"<entity>": [{"id": 1, "<field>": value, "<ref>": id, "<entry>": [{...}], "<mulref>": [id, ...]}]};
// top-level keys that name no entity ("param", "context", ...) are skipped.
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DataFileLoader {

    public static void load(String json) {
        DB.connection();
        JSONObject data = JSON.parseObject(json, Feature.OrderedField);
        for (Map.Entry<String, Object> e : data.entrySet()) {
            MainEntityType type = EntityMetadataCache.find(e.getKey());
            if (type == null || !(e.getValue() instanceof JSONArray)) {
                continue;
            }
            List<DynamicObject> objects = new ArrayList<>();
            DynamicProperty master = type.getProperty("masterid");
            for (Object row : (JSONArray) e.getValue()) {
                DynamicObject object = fill(new DynamicObject(type), type, (JSONObject) row);
                // base data stored without a master id is its own master, as the platform saves it
                if (master != null && type.getName().equals(master.getRefEntity()) && !((JSONObject) row).containsKey("masterid")) {
                    object.set("masterid", object.get("id"));
                }
                objects.add(object);
            }
            SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
        }
    }

    /** drops everything and starts a fresh store with the presets loaded */
    public static void reset() {
        DB.dropStore();
        DB.connection();
    }

    static void loadPresets() {
        for (String text : EntityMetadataCache.readResources("preset")) {
            load(text);
        }
    }

    private static DynamicObject fill(DynamicObject o, DynamicObjectType type, JSONObject row) {
        for (Map.Entry<String, Object> f : row.entrySet()) {
            String key = f.getKey();
            DynamicProperty p = type.getProperty(key);
            Object v = f.getValue();
            if (p != null && p.isCollection() && v instanceof JSONArray) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(key);
                for (Object item : (JSONArray) v) {
                    DynamicObject child = rows.addNew();
                    if (item instanceof JSONObject) {
                        fill(child, p.getItemType(), (JSONObject) item);
                    } else {
                        child.set("fbasedataid", item);
                    }
                }
            } else if (p != null || "id".equalsIgnoreCase(key) || "seq".equalsIgnoreCase(key) || o.containsProperty(key)
                    || key.endsWith("_id") && type.getProperty(key.substring(0, key.length() - 3)) != null) {
                o.set(key, v);
            } else {
                throw new KDBizException("Data file: " + type.getName() + " has no field " + key);
            }
        }
        return o;
    }
}
