// Stand-in for the host platform: the ORM over the embedded database. Select lists, filters and orders name
// properties by dotted paths; each path joins along references (to the referenced entity's table), into entries
// (an entry field may be named without its entry) and into multi-select tables. Select items that are expressions
// are computed by the data-set engine after the SQL.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;

public class Orm {

    private static final int CHUNK = 1000;
    private static final Pattern PATH = Pattern.compile("[A-Za-z_]\\w*(\\.[A-Za-z_]\\w*)*");
    private static final Pattern AS_ALIAS = Pattern.compile("(?is)^(.*\\S)\\s+as\\s+([A-Za-z_][\\w.]*)$");
    private static final Pattern ALIAS = Pattern.compile("(?s)^(.*[^\\s+\\-*/=<>(,.])\\s+([A-Za-z_][\\w.]*)$");
    private static final Pattern TOKEN = Pattern.compile(
            "'(?:[^']|'')*'|\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?[lLdDfF]?|[A-Za-z_]\\w*(?:\\.[A-Za-z_]\\w*)*");
    private static final Set<String> WORDS = new HashSet<>(Arrays.asList("case", "when", "then", "else", "end",
            "and", "or", "not", "null", "is", "in", "like", "true", "false", "as", "cast", "string", "long",
            "integer", "int", "bigdecimal", "decimal", "boolean", "date", "double"));

    /** a resolved column: its SQL and the kind of its values */
    private static final class Col {
        final String sql;
        final String kind;

        Col(String sql, String kind) {
            this.sql = sql;
            this.kind = "ref".equals(kind) ? "long" : kind;
        }
    }

    /** the FROM clause of one query, growing a join for each new path prefix */
    private static final class From {
        final MainEntityType root;
        final Map<String, Object[]> nodes = new HashMap<>();
        final StringBuilder joins = new StringBuilder();
        int count;
        /** whether a join into an entry or multi-select table may repeat header rows */
        boolean multi;

        From(MainEntityType root) {
            this.root = root;
        }

        Col column(String path) {
            String[] segs = path.trim().toLowerCase().split("\\.");
            DynamicObjectType type = root;
            String alias = "a0";
            String key = "";
            for (int i = 0; i < segs.length; i++) {
                String s = segs[i];
                boolean last = i == segs.length - 1;
                String next = last ? null : segs[i + 1];
                boolean nextIsLastId = "id".equals(next) && i + 2 == segs.length;
                if ("id".equals(s) && last) {
                    return new Col(alias + "." + type.getPkColumn(), "long");
                }
                if ("seq".equals(s) && last && type.hasSeq() && type.getProperty(s) == null) {
                    return new Col(alias + ".fseq", "int");
                }
                DynamicProperty p = type.getProperty(s);
                if (p == null) {
                    List<DynamicProperty> chain = chain(type, s);
                    if (chain == null) {
                        throw new KDBizException("Unknown property " + path + " of " + root.getName());
                    }
                    for (DynamicProperty e : chain) {
                        key += "." + e.getName().toLowerCase();
                        Object[] node = join(key, alias, type, e);
                        type = (DynamicObjectType) node[0];
                        alias = (String) node[1];
                    }
                    p = type.getProperty(s);
                }
                if (p.isCollection()) {
                    key += "." + s;
                    Object[] node = join(key, alias, type, p);
                    type = (DynamicObjectType) node[0];
                    alias = (String) node[1];
                    boolean mulref = "mulref".equals(p.getKind());
                    if (mulref && (last || nextIsLastId)) {
                        return new Col(alias + ".fbasedataid", "long");
                    }
                    if (last) {
                        return new Col(alias + "." + type.getPkColumn(), "long");
                    }
                    if (!mulref || type.getProperty(next) != null) {
                        continue;
                    }
                    p = type.getProperty("fbasedataid");
                    s = "fbasedataid";
                }
                if (p.isRef()) {
                    if (last || nextIsLastId) {
                        return new Col(alias + "." + p.getColumn(), "long");
                    }
                    key += "." + s;
                    Object[] node = join(key, alias, type, p);
                    type = (DynamicObjectType) node[0];
                    alias = (String) node[1];
                    continue;
                }
                if (!last) {
                    throw new KDBizException("Property " + s + " of " + path + " is not a reference or an entry");
                }
                return new Col(alias + "." + p.getColumn(), p.getKind());
            }
            throw new KDBizException("Empty property path of " + root.getName());
        }

        private Object[] join(String key, String parentAlias, DynamicObjectType parent, DynamicProperty p) {
            Object[] node = nodes.get(key);
            if (node == null) {
                String alias = "a" + (++count);
                DynamicObjectType type;
                String on;
                if (p.isCollection()) {
                    multi = true;
                    type = p.getItemType();
                    on = alias + "." + type.getParentColumn() + " = " + parentAlias + "." + parent.getPkColumn();
                } else {
                    type = EntityMetadataCache.getDataEntityType(p.getRefEntity());
                    on = alias + "." + type.getPkColumn() + " = " + parentAlias + "." + p.getColumn();
                }
                joins.append(" LEFT JOIN ").append(type.getAlias()).append(' ').append(alias).append(" ON ").append(on);
                node = new Object[]{type, alias};
                nodes.put(key, node);
            }
            return node;
        }

        String where(QFilter[] filters, List<Object> params) {
            StringBuilder sb = new StringBuilder();
            for (QFilter f : filters == null ? new QFilter[0] : filters) {
                if (f != null) {
                    sb.append(sb.length() == 0 ? " WHERE " : " AND ").append(filter(f, params));
                }
            }
            return sb.toString();
        }

        private String filter(QFilter f, List<Object> params) {
            String s = f.expression != null ? "(" + f.expression + ")" : condition(f, params);
            for (Object[] nest : f.nests) {
                s = "(" + s + " " + nest[0] + " " + filter((QFilter) nest[1], params) + ")";
            }
            return s;
        }

        private String condition(QFilter f, List<Object> params) {
            Col c = column(f.property);
            String cp = f.cp.trim().toLowerCase().replaceAll("\\s+", " ");
            boolean not = cp.startsWith("not") || "!=".equals(cp) || "<>".equals(cp) || "is not null".equals(cp);
            if (cp.startsWith("is") || f.value == null && (not || "=".equals(cp))) {
                String empty = "int".equals(c.kind) || "long".equals(c.kind) || "decimal".equals(c.kind) ? " = 0"
                        : "text".equals(c.kind) ? " = ''" : null;
                String isNull = "(" + c.sql + " IS NULL" + (empty == null ? "" : " OR " + c.sql + empty) + ")";
                return not ? "NOT " + isNull : isNull;
            }
            List<Object> many = many(f.value);
            if (many != null || "in".equals(cp) || "not in".equals(cp)) {
                if (many == null) {
                    many = Collections.singletonList(f.value);
                }
                if (many.isEmpty()) {
                    return not ? "1=1" : "1=0";
                }
                StringJoiner in = new StringJoiner(",", c.sql + (not ? " NOT IN (" : " IN ("), ")");
                for (Object v : many) {
                    in.add("?");
                    params.add(toDb(c.kind, v));
                }
                return in.toString();
            }
            boolean like = cp.endsWith("like");
            params.add(like ? String.valueOf(f.value) : toDb(c.kind, f.value));
            return c.sql + " " + (not && !like ? "<>" : "==".equals(cp) ? "=" : cp.toUpperCase()) + " ?";
        }

        String orderBy(String order, Map<String, String> aliases) {
            if (order == null || order.trim().isEmpty()) {
                return "";
            }
            StringJoiner sql = new StringJoiner(", ", " ORDER BY ", "");
            for (String part : order.split(",")) {
                String[] words = part.trim().split("\\s+");
                String path = aliases.getOrDefault(words[0].toLowerCase(), words[0]);
                sql.add(column(path).sql + (words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? " DESC" : ""));
            }
            return sql.toString();
        }

        String sql() {
            return " FROM " + root.getAlias() + " a0" + joins;
        }
    }

    /** the entries leading from a type to the entry (at any depth) that has the property */
    private static List<DynamicProperty> chain(DynamicObjectType type, String name) {
        for (DynamicProperty e : type.getProperties()) {
            if ("entry".equals(e.getKind())) {
                if (e.getItemType().getProperty(name) != null) {
                    return new ArrayList<>(Collections.singletonList(e));
                }
                List<DynamicProperty> deeper = chain(e.getItemType(), name);
                if (deeper != null) {
                    deeper.add(0, e);
                    return deeper;
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- queries

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters,
            String orderBy) {
        return dataSet(algoKey, select(entity, fields, filters, orderBy));
    }

    @SuppressWarnings("unchecked")
    private static DataSet dataSet(String algoKey, Object[] result) {
        DataSet ds = DB.dataSet(algoKey, (List<String>) result[0], (List<DataType>) result[1],
                (List<Object[]>) result[2]);
        return result[3] == null ? ds : ds.select((String[]) result[3]);
    }

    @SuppressWarnings("unchecked")
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection out = new DynamicObjectCollection();
        Object[] result = select(entity, fields, filters, orderBy);
        if (result[3] != null) {
            DataSet ds = dataSet("orm.query", result);
            String[] names = ds.getRowMeta().getFieldNames();
            for (Row row : ds) {
                DynamicObject o = out.addNew();
                for (int i = 0; i < names.length; i++) {
                    o.set(names[i], row.get(i));
                }
            }
            return out;
        }
        List<String> names = (List<String>) result[0];
        for (Object[] row : (List<Object[]>) result[2]) {
            DynamicObject o = out.addNew();
            for (int i = 0; i < row.length; i++) {
                o.set(names.get(i), row[i]);
            }
        }
        return out;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        From from = new From(EntityMetadataCache.getDataEntityType(entity));
        List<Object> params = new ArrayList<>();
        String where = from.where(filters, params);
        return !DB.query("SELECT a0.fid" + from.sql() + where + " LIMIT 1", params).isEmpty();
    }

    /** {names, types, rows, the select items for the data-set engine or null} */
    private static Object[] select(String entity, String fields, QFilter[] filters, String orderBy) {
        From from = new From(EntityMetadataCache.getDataEntityType(entity));
        List<String[]> items = items(fields);
        boolean plain = items.stream().allMatch(it -> PATH.matcher(it[0]).matches());
        Map<String, String> base = new LinkedHashMap<>();
        Map<String, String> aliases = new HashMap<>();
        List<String> later = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String[] it : items) {
            String name = it[1] != null ? it[1] : it[0];
            if (!seen.add(name.toLowerCase())) {
                continue;
            }
            if (PATH.matcher(it[0]).matches()) {
                if (it[1] != null) {
                    aliases.put(it[1].toLowerCase(), it[0]);
                }
                base.putIfAbsent(plain ? name : it[0].toLowerCase(), it[0]);
            } else {
                Matcher m = TOKEN.matcher(it[0]);
                while (m.find()) {
                    String tok = m.group();
                    String rest = it[0].substring(m.end()).trim();
                    if (Character.isLetter(tok.charAt(0)) || tok.charAt(0) == '_') {
                        if (!WORDS.contains(tok.toLowerCase()) && !rest.startsWith("(")) {
                            base.putIfAbsent(tok.toLowerCase(), tok);
                        }
                    }
                }
            }
            later.add(it[2]);
        }
        if (base.isEmpty()) {
            base.put("id", "id");
        }
        List<String> names = new ArrayList<>(base.keySet());
        List<Col> cols = new ArrayList<>();
        StringJoiner sql = new StringJoiner(", ", "SELECT ", "");
        for (String path : base.values()) {
            Col c = from.column(path);
            cols.add(c);
            sql.add(c.sql);
        }
        List<Object> params = new ArrayList<>();
        From inner = new From(from.root);
        String where = inner.where(filters, params);
        if (inner.multi && !from.multi) {
            // a filter on entries keeps one row per header when no entry field is selected
            where = " WHERE a0.fid IN (SELECT a0.fid" + inner.sql() + where + ")";
        } else {
            params.clear();
            where = from.where(filters, params);
        }
        String order = from.orderBy(orderBy, aliases);
        List<Object[]> rows = DB.query(sql + from.sql() + where + order, params);
        List<DataType> types = new ArrayList<>();
        for (Col c : cols) {
            types.add(dataType(c.kind));
        }
        for (Object[] row : rows) {
            for (int i = 0; i < row.length; i++) {
                row[i] = fromDb(cols.get(i).kind, row[i]);
            }
        }
        return new Object[]{names, types, rows, plain ? null : later.toArray(new String[0])};
    }

    /** the select items as {expression, alias or null, text} */
    private static List<String[]> items(String fields) {
        List<String[]> out = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i <= fields.length(); i++) {
            char ch = i < fields.length() ? fields.charAt(i) : ',';
            if (ch == '\'') {
                quoted = !quoted;
            } else if (!quoted && ch == '(') {
                depth++;
            } else if (!quoted && ch == ')') {
                depth--;
            } else if (!quoted && depth == 0 && ch == ',') {
                String text = fields.substring(start, i).trim();
                start = i + 1;
                if (text.isEmpty()) {
                    continue;
                }
                String expr = text;
                String alias = null;
                Matcher m = AS_ALIAS.matcher(text);
                if (!m.matches()) {
                    m = ALIAS.matcher(text);
                }
                if (m.matches() && !WORDS.contains(m.group(2).toLowerCase())
                        && !WORDS.contains(lastWord(m.group(1)))) {
                    expr = m.group(1).trim();
                    alias = m.group(2);
                }
                out.add(new String[]{expr, alias, text});
            }
        }
        return out;
    }

    private static String lastWord(String text) {
        String[] words = text.trim().split("\\s+");
        String last = words[words.length - 1].toLowerCase();
        return "end".equals(last) || "null".equals(last) || "true".equals(last) || "false".equals(last) ? "" : last;
    }

    // ---------------------------------------------------------------- load, save, delete

    public static List<Long> selectIds(String entity, QFilter[] filters, String orderBy) {
        From from = new From(EntityMetadataCache.getDataEntityType(entity));
        List<Object> params = new ArrayList<>();
        String where = from.where(filters, params);
        String order = from.orderBy(orderBy, Collections.emptyMap());
        Set<Long> ids = new LinkedHashSet<>();
        for (Object[] row : DB.query("SELECT a0.fid" + from.sql() + where + order, params)) {
            ids.add(toLong(row[0]));
        }
        return new ArrayList<>(ids);
    }

    public static List<DynamicObject> load(DynamicObjectType type, Collection<Long> ids) {
        Map<Long, List<DynamicObject>> byId = fetch(type, type.getPkColumn(), ids);
        List<DynamicObject> out = new ArrayList<>();
        for (Long id : ids) {
            List<DynamicObject> found = byId.get(id);
            if (found != null) {
                out.add(found.get(0));
            }
        }
        return out;
    }

    /** the referenced object, or null; an entity without metadata gives an object holding only its id */
    public static DynamicObject loadRef(String entity, long id) {
        MainEntityType type = EntityMetadataCache.find(entity);
        if (type == null) {
            DynamicObject bare = new DynamicObject(new DynamicObjectType(entity, null, "fid", null));
            bare.set("id", id);
            return bare;
        }
        List<DynamicObject> found = load(type, Collections.singletonList(id));
        return found.isEmpty() ? null : found.get(0);
    }

    /** the rows of a table whose key column is in keys, with their entries, grouped by key */
    private static Map<Long, List<DynamicObject>> fetch(DynamicObjectType t, String keyCol, Collection<Long> keys) {
        Map<Long, List<DynamicObject>> out = new HashMap<>();
        List<DynamicProperty> scalars = new ArrayList<>();
        StringBuilder cols = new StringBuilder(keyCol + ", " + t.getPkColumn() + (t.hasSeq() ? ", fseq" : ""));
        for (DynamicProperty p : t.getProperties()) {
            if (!p.isCollection()) {
                scalars.add(p);
                cols.append(", ").append(p.getColumn());
            }
        }
        int first = t.hasSeq() ? 3 : 2;
        List<DynamicObject> all = new ArrayList<>();
        List<Long> pks = new ArrayList<>();
        for (List<Long> chunk : chunks(keys)) {
            String sql = "SELECT " + cols + " FROM " + t.getAlias() + " WHERE " + keyCol + " IN (" + marks(chunk.size())
                    + ")" + (t.hasSeq() ? " ORDER BY fseq" : "");
            for (Object[] row : DB.query(sql, chunk)) {
                DynamicObject o = new DynamicObject(t);
                o.set("id", toLong(row[1]));
                if (t.hasSeq()) {
                    o.set("seq", row[2] == null ? 0 : ((Number) row[2]).intValue());
                }
                for (int i = 0; i < scalars.size(); i++) {
                    DynamicProperty p = scalars.get(i);
                    Object v = fromDb(p.getKind(), row[first + i]);
                    o.set(p.getName(), v != null ? v : p.isRef() ? (Object) 0L : p.defaultValue());
                }
                out.computeIfAbsent(toLong(row[0]), k -> new ArrayList<>()).add(o);
                all.add(o);
                pks.add(toLong(row[1]));
            }
        }
        for (DynamicProperty p : t.getProperties()) {
            if (p.isCollection()) {
                Map<Long, List<DynamicObject>> children = fetch(p.getItemType(), p.getItemType().getParentColumn(), pks);
                for (DynamicObject o : all) {
                    o.getDynamicObjectCollection(p.getName())
                            .addAll(children.getOrDefault(toLong(o.getPkValue()), Collections.emptyList()));
                }
            }
        }
        return out;
    }

    /** inserts or replaces a header with its entries, sub-entries and multi-select rows; ids are given where 0 */
    public static void save(DynamicObject o) {
        DynamicObjectType t = o.getDataEntityType();
        synchronized (DB.class) {
            long id = toLong(o.getPkValue());
            if (id != 0) {
                remove(t, t.getPkColumn(), Collections.singletonList(id));
            }
            insert(t, o, 0L, 0);
        }
    }

    private static void insert(DynamicObjectType t, DynamicObject o, long parent, int seq) {
        long id = toLong(o.getPkValue());
        if (id == 0) {
            id = DB.genGlobalLongId();
            o.set("id", id);
        }
        Map<String, Object> values = new LinkedHashMap<>();
        values.put(t.getPkColumn(), id);
        if (t.getParentColumn() != null) {
            values.put(t.getParentColumn(), parent);
        }
        if (t.hasSeq()) {
            if (o.getRaw("seq") == null) {
                o.set("seq", seq);
            }
            values.put("fseq", (int) toLong(o.getRaw("seq")));
        }
        for (DynamicProperty p : t.getProperties()) {
            if (!p.isCollection()) {
                Object raw = o.getRaw(p.getName());
                values.putIfAbsent(p.getColumn().toLowerCase(),
                        toDb(p.getKind(), raw != null ? raw : p.isRef() ? (Object) 0L : p.defaultValue()));
            }
        }
        DB.update("INSERT INTO " + t.getAlias() + " (" + String.join(", ", values.keySet()) + ") VALUES ("
                + marks(values.size()) + ")", new ArrayList<>(values.values()));
        for (DynamicProperty p : t.getProperties()) {
            Object raw = o.getRaw(p.getName());
            if (p.isCollection() && raw instanceof DynamicObjectCollection) {
                int i = 0;
                for (DynamicObject item : (DynamicObjectCollection) raw) {
                    insert(p.getItemType(), item, id, ++i);
                }
            }
        }
    }

    /** deletes the headers matching the filters with their entries; returns how many headers */
    public static int delete(String entity, QFilter[] filters) {
        synchronized (DB.class) {
            List<Long> ids = selectIds(entity, filters, null);
            remove(EntityMetadataCache.getDataEntityType(entity), "fid", ids);
            return ids.size();
        }
    }

    private static void remove(DynamicObjectType t, String keyCol, Collection<Long> keys) {
        for (List<Long> chunk : chunks(keys)) {
            for (DynamicProperty p : t.getProperties()) {
                if (p.isCollection()) {
                    DynamicObjectType item = p.getItemType();
                    List<Long> children = new ArrayList<>();
                    for (Object[] row : DB.query("SELECT " + item.getPkColumn() + " FROM " + item.getAlias() + " WHERE "
                            + item.getParentColumn() + " IN (" + marks(chunk.size()) + ")", chunk)) {
                        children.add(toLong(row[0]));
                    }
                    remove(item, item.getPkColumn(), children);
                }
            }
            DB.update("DELETE FROM " + t.getAlias() + " WHERE " + keyCol + " IN (" + marks(chunk.size()) + ")", chunk);
        }
    }

    // ---------------------------------------------------------------- values

    private static List<List<Long>> chunks(Collection<Long> keys) {
        List<Long> list = new ArrayList<>(keys);
        List<List<Long>> out = new ArrayList<>();
        for (int i = 0; i < list.size(); i += CHUNK) {
            out.add(list.subList(i, Math.min(list.size(), i + CHUNK)));
        }
        return out;
    }

    private static String marks(int n) {
        return String.join(",", Collections.nCopies(n, "?"));
    }

    private static List<Object> many(Object v) {
        if (v instanceof Collection) {
            return new ArrayList<>((Collection<?>) v);
        }
        if (v != null && v.getClass().isArray()) {
            List<Object> out = new ArrayList<>();
            for (int i = 0; i < Array.getLength(v); i++) {
                out.add(Array.get(v, i));
            }
            return out;
        }
        return null;
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof java.util.Date) {
            return ((java.util.Date) v).getTime();
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    /** a value as stored in a column of the kind (booleans as '1'/'0', dates as timestamps) */
    public static Object toDb(String kind, Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return null;
        }
        boolean number = v instanceof Number;
        String s = v.toString().trim();
        boolean numeric = number || s.matches("-?\\d+(\\.\\d+)?");
        switch (kind) {
            case "long":
            case "ref":
                return numeric ? (Object) toLong(v) : v instanceof Boolean ? toLong(v) : s;
            case "int":
                return numeric ? (Object) (int) toLong(v) : s;
            case "decimal":
                return numeric ? new BigDecimal(s) : s;
            case "boolean":
                if (v instanceof Boolean) {
                    return (Boolean) v ? "1" : "0";
                }
                return number ? (((Number) v).doubleValue() != 0 ? "1" : "0")
                        : "true".equalsIgnoreCase(s) ? "1" : "false".equalsIgnoreCase(s) ? "0" : s;
            case "date":
            case "datetime":
                if (v instanceof Date) {
                    return new Timestamp(((Date) v).getTime());
                }
                if (number) {
                    return new Timestamp(((Number) v).longValue());
                }
                s = s.replace('T', ' ');
                return Timestamp.valueOf(s.length() <= 10 ? s + " 00:00:00" : s);
            default:
                return v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v.toString();
        }
    }

    /** a value read from a column of the kind: Long, Integer, BigDecimal, String, Boolean, Date or null */
    private static Object fromDb(String kind, Object v) {
        if (v == null) {
            return null;
        }
        switch (kind) {
            case "long":
            case "ref":
                return toLong(v);
            case "int":
                return (int) toLong(v);
            case "decimal":
                return v instanceof BigDecimal ? v : new BigDecimal(v.toString());
            case "boolean":
                return "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
            case "date":
            case "datetime":
                return v;
            default:
                return v.toString();
        }
    }

    /** The data-set type of a metadata field type (also used by the example for its input rows). */
    public static DataType dataType(String kind) {
        switch (kind) {
            case "long":
                return DataType.LongType;
            case "int":
                return DataType.IntegerType;
            case "decimal":
                return DataType.BigDecimalType;
            case "boolean":
                return DataType.BooleanType;
            case "date":
            case "datetime":
                return DataType.DateType;
            default:
                return DataType.StringType;
        }
    }
}
