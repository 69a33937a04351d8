// Stand-in for the host platform (kd.bos.algo): a small in-memory data-set engine.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.Expr.Item;
import kd.bos.algo.impl.Expr.Node;

/**
 * The one data-set implementation: a row meta and a list of value arrays (never changed once
 * built), plus a read cursor. Operations read the rows from the cursor on and build new data sets.
 */
public class MemDataSet implements DataSet {

    private static final Map<String, MemDataSet> CACHE = new ConcurrentHashMap<>();

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    public MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** Keeps the unread rows of a data set under a new id, for Algo.getCacheDataSet. */
    public static String cache(DataSet ds) {
        String id = "cache-" + UUID.randomUUID();
        CACHE.put(id, new MemDataSet(ds.getRowMeta(), rowsOf(ds)));
        return id;
    }

    public static CachedDataSet getCached(String id) {
        MemDataSet cached = CACHE.get(id);
        if (cached == null) {
            throw new IllegalArgumentException("No cached data set " + id);
        }
        return (Algo algo, boolean autoClose) -> cached.copy();
    }

    /** The unread rows of any data set (this engine's, or another by iterating it). */
    public static List<Object[]> rowsOf(DataSet ds) {
        if (ds instanceof MemDataSet) {
            return ((MemDataSet) ds).rest();
        }
        List<Object[]> list = new ArrayList<>();
        int n = ds.getRowMeta().getFieldCount();
        for (Row r : ds) {
            Object[] v = new Object[n];
            for (int i = 0; i < n; i++) {
                v[i] = r.get(i);
            }
            list.add(v);
        }
        return list;
    }

    /** Values brought to the meta's length and field types. */
    public static Object[] conform(Object[] values, RowMeta meta) {
        int n = meta.getFieldCount();
        Object[] out = new Object[n];
        for (int i = 0; i < n && i < values.length; i++) {
            out[i] = Expr.coerce(values[i], meta.getField(i).getDataType());
        }
        return out;
    }

    public List<Object[]> rest() {
        return pos == 0 ? rows : rows.subList(pos, rows.size());
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new RowImpl(meta, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return MemDataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return MemDataSet.this.next();
            }
        };
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public void close() {
        pos = rows.size();
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(meta, rest());
    }

    @Override
    public DataSet select(String exprs) {
        return project(Expr.parseItems(exprs, meta, -1, false), rest());
    }

    @Override
    public DataSet select(String[] exprs) {
        List<Item> items = new ArrayList<>();
        for (String e : exprs) {
            items.addAll(Expr.parseItems(e, meta, -1, false));
        }
        return project(items, rest());
    }

    @Override
    public DataSet filter(String expr) {
        Node n = Expr.parse(expr, meta);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            if (Boolean.TRUE.equals(Expr.toBool(n.eval(r)))) {
                out.add(r);
            }
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet addField(String expr, String name) {
        return addFields(new String[]{expr}, new String[]{name});
    }

    @Override
    public DataSet addFields(String[] exprs, String[] names) {
        List<Item> items = columns(meta);
        for (int i = 0; i < exprs.length; i++) {
            items.add(new Item(Expr.parse(exprs[i], meta), names[i]));
        }
        return project(items, rest());
    }

    @Override
    public DataSet addNullField(String name) {
        List<Item> items = columns(meta);
        items.add(new Item(Expr.parse("null", meta), name));
        return project(items, rest());
    }

    @Override
    public DataSet removeFields(String... fields) {
        Set<String> drop = new HashSet<>();
        for (String f : fields) {
            for (String s : f.split(",")) {
                drop.add(s.trim().toLowerCase(Locale.ROOT));
            }
        }
        List<Item> items = new ArrayList<>();
        for (Item it : columns(meta)) {
            if (!drop.contains(it.name.toLowerCase(Locale.ROOT))) {
                items.add(it);
            }
        }
        return project(items, rest());
    }

    @Override
    public JoinDataSet join(DataSet other) {
        return join(other, JoinType.INNER);
    }

    @Override
    public JoinDataSet join(DataSet other, JoinType type) {
        return new Join(this, other, type);
    }

    @Override
    public JoinDataSet leftJoin(DataSet other) {
        return join(other, JoinType.LEFT);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new Grouping(this, fields == null ? new String[0] : fields);
    }

    /** Rows of the others are appended by field position, in this data set's field types. */
    @Override
    public DataSet union(DataSet... others) {
        List<Object[]> out = new ArrayList<>(rest());
        for (DataSet o : others) {
            for (Object[] r : rowsOf(o)) {
                out.add(conform(r, meta));
            }
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet distinct() {
        Set<List<Object>> seen = new HashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            List<Object> k = new ArrayList<>(r.length);
            for (Object v : r) {
                k.add(Expr.key(v));
            }
            if (seen.add(k)) {
                out.add(r);
            }
        }
        return new MemDataSet(meta, out);
    }

    /** Each item is {@code expr [asc|desc]}; nulls come first when ascending. */
    @Override
    public DataSet orderBy(String[] fields) {
        List<Node> keys = new ArrayList<>();
        List<Boolean> desc = new ArrayList<>();
        for (String f : fields) {
            String s = f.trim();
            String low = s.toLowerCase(Locale.ROOT);
            boolean d = low.endsWith(" desc");
            if (d || low.endsWith(" asc")) {
                s = s.substring(0, s.lastIndexOf(' ')).trim();
            }
            keys.add(Expr.parse(s, meta));
            desc.add(d);
        }
        List<Object[]> out = new ArrayList<>(rest());
        out.sort((a, b) -> {
            for (int i = 0; i < keys.size(); i++) {
                Object x = keys.get(i).eval(a);
                Object y = keys.get(i).eval(b);
                int c = x == null ? (y == null ? 0 : -1) : y == null ? 1 : Expr.compare(x, y);
                if (c != 0) {
                    return desc.get(i) ? -c : c;
                }
            }
            return 0;
        });
        return new MemDataSet(meta, out);
    }

    /** {@code select items [group by exprs]} over this data set. */
    @Override
    public DataSet executeSql(String sql) {
        Expr.Sql q = Expr.parseSql(sql, meta);
        List<Object[]> in = rest();
        if (q.groupBy.isEmpty() && q.aggs.isEmpty()) {
            return project(q.items, in);
        }
        Groups groups = new Groups(in, q.groupBy);
        if (q.groupBy.isEmpty() && groups.map.isEmpty()) {
            groups.map.put(Collections.emptyList(), new ArrayList<>());
        }
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> g : groups.map.values()) {
            for (Expr.Agg a : q.aggs) {
                a.compute(g);
            }
            Object[] first = g.isEmpty() ? new Object[meta.getFieldCount()] : g.get(0);
            Object[] v = new Object[q.items.size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = q.items.get(i).node.eval(first);
            }
            out.add(v);
        }
        return new MemDataSet(metaFor(q.items, out), conformAll(out, q.items));
    }

    // ------------------------------------------------------------------ helpers

    static List<Item> columns(RowMeta meta) {
        List<Item> items = new ArrayList<>();
        for (int i = 0; i < meta.getFieldCount(); i++) {
            items.add(new Item(new Expr.Col(i, meta.getField(i).getDataType()), meta.getFieldName(i)));
        }
        return items;
    }

    /** Evaluates the items over the rows; a field's type follows its expression's type. */
    static MemDataSet project(List<Item> items, List<Object[]> in) {
        List<Object[]> out = new ArrayList<>(in.size());
        for (Object[] r : in) {
            Object[] v = new Object[items.size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = items.get(i).node.eval(r);
            }
            out.add(v);
        }
        return new MemDataSet(metaFor(items, out), conformAll(out, items));
    }

    private static List<Object[]> conformAll(List<Object[]> rows, List<Item> items) {
        for (Object[] r : rows) {
            for (int i = 0; i < r.length; i++) {
                r[i] = Expr.coerce(r[i], items.get(i).node.type());
            }
        }
        return rows;
    }

    /** Field types from the items; an item of unknown type takes the type of its first value. */
    private static RowMeta metaFor(List<Item> items, List<Object[]> rows) {
        Field[] fields = new Field[items.size()];
        for (int i = 0; i < fields.length; i++) {
            DataType t = items.get(i).node.type();
            if (t == DataType.AnyType) {
                for (Object[] r : rows) {
                    if (r[i] != null) {
                        t = Expr.typeOf(r[i]);
                        break;
                    }
                }
            }
            fields[i] = new Field(items.get(i).name, t);
        }
        return new RowMeta(fields);
    }

    /** Rows grouped by key expressions in first-seen order; null keys form a group of their own. */
    public static final class Groups {
        public final Map<List<Object>, List<Object[]>> map = new LinkedHashMap<>();

        public Groups(List<Object[]> rows, List<Node> keys) {
            for (Object[] r : rows) {
                List<Object> k = new ArrayList<>(keys.size());
                for (Node n : keys) {
                    k.add(Expr.key(n.eval(r)));
                }
                map.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
            }
        }

        public Groups(List<Object[]> rows, RowMeta meta, String[] fields) {
            this(rows, keyNodes(meta, fields));
        }

        static List<Node> keyNodes(RowMeta meta, String[] fields) {
            List<Node> keys = new ArrayList<>();
            for (String f : fields) {
                keys.add(Expr.parse(f, meta));
            }
            return keys;
        }
    }

    // ------------------------------------------------------------------ row

    public static final class RowImpl implements Row {
        private final RowMeta meta;
        private final Object[] values;

        public RowImpl(RowMeta meta, Object[] values) {
            this.meta = meta;
            this.values = values;
        }

        @Override
        public Object get(int index) {
            return values[index];
        }

        @Override
        public Object get(String field) {
            return values[meta.getFieldIndex(field)];
        }

        @Override
        public Long getLong(String field) {
            return Expr.toLong(get(field));
        }

        @Override
        public Integer getInteger(String field) {
            return Expr.toInteger(get(field));
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            return Expr.toBigDecimal(get(field));
        }

        @Override
        public String getString(String field) {
            return Expr.toStr(get(field));
        }

        @Override
        public Boolean getBoolean(String field) {
            return Expr.toBool(get(field));
        }

        @Override
        public Date getDate(String field) {
            return Expr.toDate(get(field));
        }

        @Override
        public String toString() {
            return Arrays.toString(values);
        }
    }

    // ------------------------------------------------------------------ join

    private static final class Join implements JoinDataSet {
        private final MemDataSet left;
        private final DataSet right;
        private final JoinType type;
        private final List<String[]> on = new ArrayList<>();
        private List<Item> items;

        Join(MemDataSet left, DataSet right, JoinType type) {
            this.left = left;
            this.right = right;
            this.type = type;
        }

        private RowMeta both() {
            List<Field> f = new ArrayList<>(Arrays.asList(left.meta.getFields()));
            f.addAll(Arrays.asList(right.getRowMeta().getFields()));
            return new RowMeta(f.toArray(new Field[0]));
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            on.add(new String[]{leftField, rightField});
            return this;
        }

        @Override
        public JoinDataSet select(String[] all) {
            return select(all, new String[0]);
        }

        @Override
        public JoinDataSet select(String[] leftItems, String[] rightItems) {
            RowMeta both = both();
            int split = left.meta.getFieldCount();
            items = new ArrayList<>();
            for (String s : leftItems == null ? new String[0] : leftItems) {
                items.addAll(Expr.parseItems(s, both, split, false));
            }
            for (String s : rightItems == null ? new String[0] : rightItems) {
                items.addAll(Expr.parseItems(s, both, split, true));
            }
            return this;
        }

        @Override
        public DataSet finish() {
            RowMeta rmeta = right.getRowMeta();
            int nl = left.meta.getFieldCount();
            int nr = rmeta.getFieldCount();
            if (items == null) {
                items = columns(both());
                Set<String> seen = new HashSet<>();
                items.removeIf(it -> !seen.add(it.name.toLowerCase(Locale.ROOT)));
            }
            int[] li = new int[on.size()];
            int[] ri = new int[on.size()];
            for (int k = 0; k < on.size(); k++) {
                li[k] = left.meta.getFieldIndex(on.get(k)[0]);
                ri[k] = rmeta.getFieldIndex(on.get(k)[1]);
            }
            Map<List<Object>, List<Object[]>> index = new HashMap<>();
            for (Object[] r : rowsOf(right)) {
                List<Object> k = key(r, ri);
                if (k != null) {
                    index.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
                }
            }
            List<Object[]> combined = new ArrayList<>();
            for (Object[] l : left.rest()) {
                List<Object> k = key(l, li);
                List<Object[]> matches = k == null ? null : index.get(k);
                if (matches == null) {
                    if (type == JoinType.LEFT) {
                        Object[] c = Arrays.copyOf(l, nl + nr);
                        combined.add(c);
                    }
                    continue;
                }
                for (Object[] r : matches) {
                    Object[] c = Arrays.copyOf(l, nl + nr);
                    System.arraycopy(r, 0, c, nl, nr);
                    combined.add(c);
                }
            }
            return project(items, combined);
        }

        private static List<Object> key(Object[] r, int[] idx) {
            List<Object> k = new ArrayList<>(idx.length);
            // null keys match each other, as the callers rely on (e.g. a null entryid on both sides)
            for (int i : idx) {
                k.add(r[i] == null ? null : Expr.key(r[i]));
            }
            return k;
        }
    }

    // ------------------------------------------------------------------ group by

    private static final class Grouping implements GroupbyDataSet {
        private final MemDataSet source;
        private final String[] keys;
        private final List<String> names = new ArrayList<>();
        private final List<Node> aggs = new ArrayList<>();

        Grouping(MemDataSet source, String[] keys) {
            this.source = source;
            this.keys = keys;
        }

        private GroupbyDataSet add(String fn, String expr, String alias) {
            Node arg = Expr.parse(expr, source.meta);
            names.add(alias == null ? expr.trim() : alias);
            aggs.add(aggregate(fn, arg));
            return this;
        }

        /** A node that, evaluated on a group's rows packed as one array, gives the aggregate. */
        private static Node aggregate(String fn, Node arg) {
            return new Node() {
                @Override
                @SuppressWarnings("unchecked")
                public Object eval(Object[] group) {
                    return Expr.aggregate(fn, arg, (List<Object[]>) group[0]);
                }

                @Override
                public DataType type() {
                    return Expr.aggType(fn, arg);
                }
            };
        }

        @Override
        public GroupbyDataSet sum(String expr) {
            return add("sum", expr, null);
        }

        @Override
        public GroupbyDataSet sum(String expr, String alias) {
            return add("sum", expr, alias);
        }

        @Override
        public GroupbyDataSet max(String expr) {
            return add("max", expr, null);
        }

        @Override
        public GroupbyDataSet maxP(String field, String alias) {
            int ai = source.meta.getFieldIndex(alias, false);
            if (ai < 0) {
                return add("max", field, alias);
            }
            Node f = Expr.parse(field, source.meta);
            DataType t = source.meta.getField(ai).getDataType();
            names.add(alias);
            aggs.add(new Node() {
                @Override
                @SuppressWarnings("unchecked")
                public Object eval(Object[] group) {
                    Object[] best = null;
                    Object bestValue = null;
                    for (Object[] r : (List<Object[]>) group[0]) {
                        Object v = f.eval(r);
                        if (best == null || v != null && (bestValue == null || Expr.compare(v, bestValue) > 0)) {
                            best = r;
                            bestValue = v;
                        }
                    }
                    return best == null ? null : best[ai];
                }

                @Override
                public DataType type() {
                    return t;
                }
            });
            return this;
        }

        @Override
        public GroupbyDataSet count(String alias) {
            names.add(alias);
            aggs.add(aggregate("count", null));
            return this;
        }

        @Override
        public GroupbyDataSet countDistinct(String[] fields, String alias) {
            List<Node> nodes = Groups.keyNodes(source.meta, fields);
            names.add(alias);
            aggs.add(new Node() {
                @Override
                @SuppressWarnings("unchecked")
                public Object eval(Object[] group) {
                    Set<List<Object>> seen = new LinkedHashSet<>();
                    for (Object[] r : (List<Object[]>) group[0]) {
                        List<Object> k = new ArrayList<>();
                        for (Node n : nodes) {
                            k.add(Expr.key(n.eval(r)));
                        }
                        if (!k.contains(null)) {
                            seen.add(k);
                        }
                    }
                    return (long) seen.size();
                }

                @Override
                public DataType type() {
                    return DataType.LongType;
                }
            });
            return this;
        }

        @Override
        public DataSet reduceGroup(ReduceGroupFunction function) {
            RowMeta out = function.getResultRowMeta();
            List<Object[]> result = new ArrayList<>();
            for (List<Object[]> g : new Groups(source.rest(), source.meta, keys).map.values()) {
                List<Row> rows = new ArrayList<>(g.size());
                for (Object[] r : g) {
                    rows.add(new RowImpl(source.meta, r));
                }
                Iterator<Object[]> it = function.reduce(rows.iterator());
                while (it != null && it.hasNext()) {
                    result.add(conform(it.next(), out));
                }
            }
            return new MemDataSet(out, result);
        }

        @Override
        public DataSet finish() {
            List<Node> keyNodes = Groups.keyNodes(source.meta, keys);
            List<Item> items = new ArrayList<>();
            List<Object[]> out = new ArrayList<>();
            for (int i = 0; i < keys.length; i++) {
                items.add(new Item(keyNodes.get(i), keys[i].trim()));
            }
            for (int i = 0; i < aggs.size(); i++) {
                items.add(new Item(aggs.get(i), names.get(i)));
            }
            for (List<Object[]> g : new Groups(source.rest(), keyNodes).map.values()) {
                Object[] v = new Object[items.size()];
                for (int i = 0; i < keys.length; i++) {
                    v[i] = keyNodes.get(i).eval(g.get(0));
                }
                Object[] packed = {g};
                for (int i = 0; i < aggs.size(); i++) {
                    v[keys.length + i] = aggs.get(i).eval(packed);
                }
                out.add(v);
            }
            return new MemDataSet(metaFor(items, out), conformAll(out, items));
        }
    }
}
