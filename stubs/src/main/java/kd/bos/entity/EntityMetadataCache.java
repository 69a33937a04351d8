// Stand-in for the host platform: entity types read from the metadata files on the classpath (metadata/*.json).
package kd.bos.entity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {

    private static Map<String, MainEntityType> types;

    public static MainEntityType getDataEntityType(String entity) {
        MainEntityType type = find(entity);
        if (type == null) {
            throw new KDBizException("No metadata for entity " + entity);
        }
        return type;
    }

    /** the type, or null when no metadata file names the entity */
    public static MainEntityType find(String entity) {
        return entity == null ? null : all().get(entity.toLowerCase());
    }

    public static synchronized Map<String, MainEntityType> all() {
        if (types == null) {
            Map<String, MainEntityType> map = new LinkedHashMap<>();
            for (String text : readResources("metadata")) {
                JSONObject json = JSON.parseObject(text, Feature.OrderedField);
                String name = json.getString("name");
                MainEntityType type = new MainEntityType(name, json.containsKey("table") ? json.getString("table") : "t_" + name);
                fill(type, json);
                map.put(name.toLowerCase(), type);
            }
            types = map;
        }
        return types;
    }

    private static void fill(DynamicObjectType type, JSONObject json) {
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            for (Map.Entry<String, Object> f : fields.entrySet()) {
                type.getProperties().add(field(type, f.getKey(), f.getValue()));
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                JSONObject spec = (JSONObject) e.getValue();
                boolean sub = type.getParentColumn() != null;
                String table = spec.containsKey("table") ? spec.getString("table") : type.getAlias() + "_" + e.getKey();
                DynamicObjectType entryType = new DynamicObjectType(e.getKey(), table,
                        sub ? "fdetailid" : "fentryid", type.getPkColumn());
                fill(entryType, spec);
                type.getProperties().add(new DynamicProperty(e.getKey(), "entry", null, null, entryType));
            }
        }
    }

    private static DynamicProperty field(DynamicObjectType owner, String name, Object spec) {
        JSONObject obj = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
        String type = spec instanceof String ? (String) spec : obj.getString("type");
        String kind = type;
        String ref = null;
        int colon = type.indexOf(':');
        if (colon > 0) {
            kind = type.substring(0, colon);
            ref = type.substring(colon + 1);
        }
        String lower = name.toLowerCase();
        String column = obj.getString("column");
        if (column == null) {
            column = "f" + lower + ("ref".equals(kind) && !lower.endsWith("id") ? "id" : "");
        }
        if ("mulref".equals(kind)) {
            String table = obj.getString("table") != null ? obj.getString("table") : owner.getAlias() + "_" + lower;
            DynamicObjectType item = new DynamicObjectType(name, table, "fpkid", "fid");
            item.getProperties().add(new DynamicProperty("fbasedataid", "ref", "fbasedataid", ref, null));
            return new DynamicProperty(name, kind, null, ref, item);
        }
        if ("ref".equals(kind) && "parent".equals(lower) && ref.equalsIgnoreCase(rootName(owner))) {
            return new ParentBasedataProp(name, column, ref, ".");
        }
        return new DynamicProperty(name, kind, column, ref, null);
    }

    private static String rootName(DynamicObjectType owner) {
        return owner instanceof MainEntityType ? owner.getName() : "";
    }

    /** the texts of the *.json files under a classpath directory, from folders and jars, ordered by file name */
    public static List<String> readResources(String dir) {
        Map<String, String> found = new TreeMap<>();
        try {
            Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources(dir);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    File[] files = new File(url.toURI()).listFiles((d, n) -> n.endsWith(".json"));
                    for (File f : files == null ? new File[0] : files) {
                        found.putIfAbsent(f.getName(), Files.readString(f.toPath(), StandardCharsets.UTF_8));
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    for (JarEntry entry : list(jar.entries())) {
                        String n = entry.getName();
                        if (n.startsWith(dir + "/") && n.endsWith(".json") && n.indexOf('/', dir.length() + 1) < 0) {
                            try (InputStream in = jar.getInputStream(entry)) {
                                found.putIfAbsent(n.substring(dir.length() + 1), new String(in.readAllBytes(), StandardCharsets.UTF_8));
                            }
                        }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new KDBizException("Cannot read " + dir + ": " + e.getMessage());
        }
        return new ArrayList<>(found.values());
    }

    private static <T> Collection<T> list(Enumeration<T> en) {
        List<T> out = new ArrayList<>();
        while (en.hasMoreElements()) {
            out.add(en.nextElement());
        }
        return out;
    }
}
