// Stand-in for the host platform (kd.bos.algo): a small in-memory data-set engine.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;

/**
 * The expression language of data-set strings: parser, evaluator and the value conversions the
 * rows use. Comparisons and arithmetic follow SQL (null in, null out; and/or/not three-valued),
 * except that {@code x = null} and {@code x != null} test for null. Numbers compare by value, text
 * without its trailing spaces, as the host database does.
 */
public final class Expr {

    /** Scale used for division when both operands have a smaller one. */
    private static final int DIV_SCALE = 10;

    private Expr() {
    }

    // ------------------------------------------------------------------ conversions

    public static Long toLong(Object v) {
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s).longValue();
    }

    public static Integer toInteger(Object v) {
        Long l = toLong(v);
        return l == null ? null : l.intValue();
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Double || v instanceof Float) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof BigInteger) {
            return new BigDecimal((BigInteger) v);
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static String toStr(Object v) {
        if (v == null || v instanceof String) {
            return (String) v;
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
    }

    public static Boolean toBool(Object v) {
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return toBigDecimal(v).signum() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof LocalDateTime) {
            return java.sql.Timestamp.valueOf((LocalDateTime) v);
        }
        if (v instanceof LocalDate) {
            return java.sql.Date.valueOf((LocalDate) v);
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        return s.length() <= 10 ? java.sql.Date.valueOf(s) : java.sql.Timestamp.valueOf(s);
    }

    /** The value in the field's type where it converts; otherwise the value as it is. */
    public static Object coerce(Object v, DataType t) {
        if (v == null || t == null || t.getJavaType().isInstance(v)) {
            return v;
        }
        Class<?> c = t.getJavaType();
        try {
            if (c == Long.class) {
                return toLong(v);
            } else if (c == Integer.class) {
                return toInteger(v);
            } else if (c == BigDecimal.class) {
                return toBigDecimal(v);
            } else if (c == String.class) {
                return toStr(v);
            } else if (c == Boolean.class) {
                return toBool(v);
            } else if (c == Date.class) {
                return toDate(v);
            }
        } catch (RuntimeException e) {
            return v;
        }
        return v;
    }

    public static DataType typeOf(Object v) {
        if (v == null) {
            return DataType.AnyType;
        }
        if (v instanceof Long) {
            return DataType.LongType;
        } else if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return DataType.IntegerType;
        } else if (v instanceof Number) {
            return DataType.BigDecimalType;
        } else if (v instanceof String) {
            return DataType.StringType;
        } else if (v instanceof Boolean) {
            return DataType.BooleanType;
        } else if (v instanceof Date) {
            return DataType.DateType;
        }
        return DataType.AnyType;
    }

    static boolean integral(DataType t) {
        return t.getJavaType() == Long.class || t.getJavaType() == Integer.class;
    }

    static boolean integral(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
    }

    /** Orders two non-null values: numbers by value, booleans against '1'/'0'/'true', else text without trailing spaces. */
    public static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return toBigDecimal(a).compareTo(toBigDecimal(b));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBool(a), toBool(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                BigDecimal x = toBigDecimal(a);
                BigDecimal y = toBigDecimal(b);
                if (x != null && y != null) {
                    return x.compareTo(y);
                }
            } catch (NumberFormatException e) {
                // text that is not a number compares as text
            }
            return rtrim(toStr(a)).compareTo(rtrim(toStr(b)));
        }
        if (a instanceof Comparable && !(a instanceof String) && a.getClass() == b.getClass()) {
            @SuppressWarnings("unchecked")
            int c = ((Comparable<Object>) a).compareTo(b);
            return c;
        }
        return rtrim(toStr(a)).compareTo(rtrim(toStr(b)));
    }

    /** Text as the database compares it: trailing spaces do not count. */
    static String rtrim(String s) {
        int n = s.length();
        while (n > 0 && s.charAt(n - 1) == ' ') {
            n--;
        }
        return s.substring(0, n);
    }

    /** A hashable form under which values equal by {@link #compare} meet (numbers by value, text without trailing spaces). */
    public static Object key(Object v) {
        if (v instanceof Number) {
            BigDecimal d = toBigDecimal(v);
            return d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return v instanceof String ? rtrim((String) v) : v;
    }

    // ------------------------------------------------------------------ nodes

    /** A compiled expression over a row of the meta it was compiled against. */
    public abstract static class Node {
        public abstract Object eval(Object[] row);

        public DataType type() {
            return DataType.AnyType;
        }
    }

    /** A condition; its value is TRUE, FALSE or null (unknown). */
    private abstract static class Cond extends Node {
        @Override
        public DataType type() {
            return DataType.BooleanType;
        }
    }

    /** One select item: the expression and its output name. */
    public static final class Item {
        public final Node node;
        public final String name;

        public Item(Node node, String name) {
            this.node = node;
            this.name = name;
        }
    }

    public static final class Col extends Node {
        public final int index;
        private final DataType type;

        Col(int index, DataType type) {
            this.index = index;
            this.type = type;
        }

        @Override
        public Object eval(Object[] row) {
            return row[index];
        }

        @Override
        public DataType type() {
            return type;
        }
    }

    static final class Lit extends Node {
        final Object value;

        Lit(Object value) {
            this.value = value;
        }

        @Override
        public Object eval(Object[] row) {
            return value;
        }

        @Override
        public DataType type() {
            return typeOf(value);
        }
    }

    /** Aggregate in an executeSql item; its value is set per group before the item is evaluated. */
    public static final class Agg extends Node {
        public final String fn;
        public final Node arg;
        Object value;

        Agg(String fn, Node arg) {
            this.fn = fn;
            this.arg = arg;
        }

        @Override
        public Object eval(Object[] row) {
            return value;
        }

        @Override
        public DataType type() {
            return aggType(fn, arg);
        }

        public void compute(List<Object[]> rows) {
            value = aggregate(fn, arg, rows);
        }
    }

    public static DataType aggType(String fn, Node arg) {
        switch (fn) {
            case "count":
                return DataType.LongType;
            case "max":
            case "min":
                return arg.type();
            case "sum":
                return integral(arg.type()) ? DataType.LongType : DataType.BigDecimalType;
            default:
                return DataType.BigDecimalType;
        }
    }

    /** sum, max, min, count, avg of {@code arg} over rows; nulls are skipped (count(*): arg null). */
    public static Object aggregate(String fn, Node arg, List<Object[]> rows) {
        if ("count".equals(fn)) {
            long n = 0;
            for (Object[] r : rows) {
                if (arg == null || arg.eval(r) != null) {
                    n++;
                }
            }
            return n;
        }
        Object best = null;
        BigDecimal sum = null;
        int n = 0;
        for (Object[] r : rows) {
            Object v = arg.eval(r);
            if (v == null) {
                continue;
            }
            n++;
            if ("max".equals(fn) || "min".equals(fn)) {
                if (best == null || ("max".equals(fn) ? compare(v, best) > 0 : compare(v, best) < 0)) {
                    best = v;
                }
            } else {
                sum = sum == null ? toBigDecimal(v) : sum.add(toBigDecimal(v));
            }
        }
        if ("max".equals(fn) || "min".equals(fn)) {
            return best;
        }
        if (sum == null) {
            return null;
        }
        if ("avg".equals(fn)) {
            return sum.divide(BigDecimal.valueOf(n), Math.max(DIV_SCALE, sum.scale()), RoundingMode.HALF_UP);
        }
        return integral(arg.type()) ? (Object) sum.longValue() : sum;
    }

    private static Node cmp(String op, Node l, Node r) {
        boolean eq = "=".equals(op) || "==".equals(op);
        boolean ne = "!=".equals(op) || "<>".equals(op);
        if ((eq || ne) && (r instanceof Lit && ((Lit) r).value == null || l instanceof Lit && ((Lit) l).value == null)) {
            Node x = r instanceof Lit && ((Lit) r).value == null ? l : r;
            return isNull(x, ne);
        }
        return new Cond() {
            @Override
            public Object eval(Object[] row) {
                Object a = l.eval(row);
                Object b = r.eval(row);
                if (a == null || b == null) {
                    return null;
                }
                int c = compare(a, b);
                if (eq) {
                    return c == 0;
                } else if (ne) {
                    return c != 0;
                } else if ("<".equals(op)) {
                    return c < 0;
                } else if ("<=".equals(op)) {
                    return c <= 0;
                } else if (">".equals(op)) {
                    return c > 0;
                }
                return c >= 0;
            }
        };
    }

    private static Node isNull(Node x, boolean negate) {
        return new Cond() {
            @Override
            public Object eval(Object[] row) {
                return (x.eval(row) == null) != negate;
            }
        };
    }

    private static Node logic(boolean and, Node l, Node r) {
        return new Cond() {
            @Override
            public Object eval(Object[] row) {
                Boolean a = toBool(l.eval(row));
                if (a != null && a != and) {
                    return a;
                }
                Boolean b = toBool(r.eval(row));
                if (b != null && b != and) {
                    return b;
                }
                return a == null || b == null ? null : and;
            }
        };
    }

    private static Node not(Node x) {
        return new Cond() {
            @Override
            public Object eval(Object[] row) {
                Boolean b = toBool(x.eval(row));
                return b == null ? null : !b;
            }
        };
    }

    private static Node in(Node x, List<Node> list, boolean negate) {
        // a long list of number or text literals is looked up by value instead of scanned
        Set<Object> set = new HashSet<>();
        for (Node n : list) {
            Object v = n instanceof Lit ? ((Lit) n).value : null;
            if (!(v instanceof Number || v instanceof String) || list.size() < 8) {
                set = null;
                break;
            }
            set.add(inKey(v));
        }
        Set<Object> values = set;
        return new Cond() {
            @Override
            public Object eval(Object[] row) {
                Object v = x.eval(row);
                if (v == null) {
                    return null;
                }
                if (values != null && (v instanceof Number || v instanceof String)) {
                    return values.contains(inKey(v)) != negate;
                }
                for (Node n : list) {
                    Object w = n.eval(row);
                    if (w != null && compare(v, w) == 0) {
                        return !negate;
                    }
                }
                return negate;
            }
        };
    }

    /** Numbers, and text that reads as a number, meet by value; other text as it is. */
    private static Object inKey(Object v) {
        if (v instanceof String) {
            try {
                return key(new BigDecimal(((String) v).trim()));
            } catch (NumberFormatException e) {
                return key(v);
            }
        }
        return key(v);
    }

    private static Node like(Node x, Node pattern, boolean negate) {
        return new Cond() {
            @Override
            public Object eval(Object[] row) {
                Object v = x.eval(row);
                Object p = pattern.eval(row);
                if (v == null || p == null) {
                    return null;
                }
                StringBuilder re = new StringBuilder();
                for (char c : toStr(p).toCharArray()) {
                    if (c == '%') {
                        re.append(".*");
                    } else if (c == '_') {
                        re.append('.');
                    } else {
                        re.append(Pattern.quote(String.valueOf(c)));
                    }
                }
                return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(toStr(v)).matches() != negate;
            }
        };
    }

    private static Node arith(char op, Node l, Node r) {
        return new Node() {
            @Override
            public Object eval(Object[] row) {
                Object a = l.eval(row);
                Object b = r.eval(row);
                if (a == null || b == null) {
                    return null;
                }
                if (op != '/' && integral(a) && integral(b)) {
                    long x = ((Number) a).longValue();
                    long y = ((Number) b).longValue();
                    return op == '+' ? x + y : op == '-' ? x - y : x * y;
                }
                BigDecimal x = toBigDecimal(a);
                BigDecimal y = toBigDecimal(b);
                switch (op) {
                    case '+':
                        return x.add(y);
                    case '-':
                        return x.subtract(y);
                    case '*':
                        return x.multiply(y);
                    default:
                        if (y.signum() == 0) {
                            return null;
                        }
                        return x.divide(y, Math.max(DIV_SCALE, Math.max(x.scale(), y.scale())), RoundingMode.HALF_UP);
                }
            }

            @Override
            public DataType type() {
                return op != '/' && integral(l.type()) && integral(r.type()) ? DataType.LongType : DataType.BigDecimalType;
            }
        };
    }

    private static Node negate(Node x) {
        if (x instanceof Lit && ((Lit) x).value instanceof Number) {
            Object v = ((Lit) x).value;
            return new Lit(v instanceof Long ? (Object) (-(Long) v)
                    : v instanceof Integer ? (Object) (-(Integer) v) : toBigDecimal(v).negate());
        }
        return new Node() {
            @Override
            public Object eval(Object[] row) {
                Object v = x.eval(row);
                if (v == null) {
                    return null;
                }
                return v instanceof Long ? (Object) (-(Long) v)
                        : v instanceof Integer ? (Object) (-(Integer) v) : toBigDecimal(v).negate();
            }

            @Override
            public DataType type() {
                return x.type();
            }
        };
    }

    private static Node caseWhen(List<Node> conds, List<Node> values, Node otherwise) {
        return new Node() {
            @Override
            public Object eval(Object[] row) {
                for (int i = 0; i < conds.size(); i++) {
                    if (Boolean.TRUE.equals(toBool(conds.get(i).eval(row)))) {
                        return values.get(i).eval(row);
                    }
                }
                return otherwise == null ? null : otherwise.eval(row);
            }

            @Override
            public DataType type() {
                List<Node> all = new ArrayList<>(values);
                if (otherwise != null) {
                    all.add(otherwise);
                }
                DataType t = DataType.AnyType;
                for (Node n : all) {
                    DataType u = n.type();
                    if (u == DataType.AnyType || u.equals(t)) {
                        continue;
                    }
                    if (t == DataType.AnyType) {
                        t = u;
                    } else if (t.isNumber() && u.isNumber()) {
                        t = integral(t) && integral(u) ? DataType.LongType : DataType.BigDecimalType;
                    }
                }
                return t;
            }
        };
    }

    private static Node func(String name, List<Node> args) {
        return new Node() {
            @Override
            public Object eval(Object[] row) {
                if ("concat".equals(name)) {
                    StringBuilder sb = new StringBuilder();
                    for (Node a : args) {
                        Object v = a.eval(row);
                        sb.append(v == null ? "" : toStr(v));
                    }
                    return sb.toString();
                }
                if ("round".equals(name)) {
                    BigDecimal v = toBigDecimal(args.get(0).eval(row));
                    int n = args.size() > 1 ? toInteger(args.get(1).eval(row)) : 0;
                    return v == null ? null : v.setScale(n, RoundingMode.HALF_UP);
                }
                // Only concat and round are known to this stub, and any other function name parses
                // without complaint but throws here when a row is evaluated, whereas the
                // platform's expression engine offers a wider set of functions.
                throw new IllegalArgumentException("Unknown function " + name);
            }

            @Override
            public DataType type() {
                return "concat".equals(name) ? DataType.StringType : DataType.BigDecimalType;
            }
        };
    }

    private static Node cast(Node x, String target) {
        String t = target.toLowerCase(Locale.ROOT);
        DataType type = t.startsWith("str") || t.startsWith("varchar") ? DataType.StringType
                : "long".equals(t) || "bigint".equals(t) ? DataType.LongType
                : t.startsWith("int") ? DataType.IntegerType
                : t.startsWith("bool") ? DataType.BooleanType
                : t.startsWith("date") || t.startsWith("timestamp") ? DataType.DateType : DataType.BigDecimalType;
        return new Node() {
            @Override
            public Object eval(Object[] row) {
                Object v = x.eval(row);
                return coerce(v, type);
            }

            @Override
            public DataType type() {
                return type;
            }
        };
    }

    // ------------------------------------------------------------------ parsing

    /**
     * Parses a comma-separated list of {@code expr [[as] alias]} items. Names resolve against
     * {@code meta}; with {@code split >= 0} the meta is a join's left fields followed by its right
     * fields from {@code split} on, and a name is looked up first on the preferred side.
     */
    public static List<Item> parseItems(String text, RowMeta meta, int split, boolean preferRight) {
        Parser p = new Parser(text, meta, split, preferRight);
        List<Item> items = p.items(false);
        p.expectEnd();
        return items;
    }

    public static Node parse(String text, RowMeta meta) {
        Parser p = new Parser(text, meta, -1, false);
        Node n = p.expr();
        p.expectEnd();
        return n;
    }

    /** {@code select items [group by exprs]}: the items, the group-by nodes and the aggregates met. */
    public static final class Sql {
        public List<Item> items;
        public List<Node> groupBy = new ArrayList<>();
        public List<Agg> aggs;
    }

    public static Sql parseSql(String text, RowMeta meta) {
        Parser p = new Parser(text, meta, -1, false);
        if (!p.word("select")) {
            throw p.error("select expected");
        }
        Sql sql = new Sql();
        sql.items = p.items(true);
        if (p.word("group")) {
            if (!p.word("by")) {
                throw p.error("by expected");
            }
            do {
                sql.groupBy.add(p.expr());
            } while (p.sym(","));
        }
        p.expectEnd();
        sql.aggs = p.aggs;
        return sql;
    }

    private static final int WORD = 0;
    private static final int NUM = 1;
    private static final int STR = 2;
    private static final int SYM = 3;
    private static final int END = 4;

    private static final class Tok {
        final int kind;
        final String text;
        final Object value;
        final int start;
        final int end;

        Tok(int kind, String text, Object value, int start, int end) {
            this.kind = kind;
            this.text = text;
            this.value = value;
            this.start = start;
            this.end = end;
        }
    }

    private static final List<String> KEYWORDS = List.of("and", "or", "not", "is", "null", "in", "like", "case",
            "when", "then", "else", "end", "as", "true", "false");

    private static final class Parser {
        private final String text;
        private final List<Tok> toks = new ArrayList<>();
        private final RowMeta meta;
        private final int split;
        private final boolean preferRight;
        private final List<Agg> aggs = new ArrayList<>();
        private int p;

        Parser(String text, RowMeta meta, int split, boolean preferRight) {
            this.text = text;
            this.meta = meta;
            this.split = split;
            this.preferRight = preferRight;
            tokenize();
        }

        private void tokenize() {
            int i = 0;
            int n = text.length();
            while (i < n) {
                char c = text.charAt(i);
                int s = i;
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (Character.isLetter(c) || c == '_' || c == '$') {
                    while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || "_$.".indexOf(text.charAt(i)) >= 0)) {
                        i++;
                    }
                    toks.add(new Tok(WORD, text.substring(s, i), null, s, i));
                } else if (Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(text.charAt(i + 1))) {
                    while (i < n && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) {
                        i++;
                    }
                    if (i < n && (text.charAt(i) == 'e' || text.charAt(i) == 'E')) {
                        i++;
                        if (i < n && (text.charAt(i) == '+' || text.charAt(i) == '-')) {
                            i++;
                        }
                        while (i < n && Character.isDigit(text.charAt(i))) {
                            i++;
                        }
                    }
                    String num = text.substring(s, i);
                    Object v;
                    if (i < n && (text.charAt(i) == 'L' || text.charAt(i) == 'l')) {
                        i++;
                        v = new BigDecimal(num).longValueExact();
                    } else if (num.contains(".") || num.contains("e") || num.contains("E")) {
                        v = new BigDecimal(num);
                    } else {
                        long l = Long.parseLong(num);
                        v = l == (int) l ? (Object) (int) l : (Object) l;
                    }
                    toks.add(new Tok(NUM, text.substring(s, i), v, s, i));
                } else if (c == '\'') {
                    StringBuilder sb = new StringBuilder();
                    i++;
                    while (true) {
                        if (i >= n) {
                            throw new IllegalArgumentException("Unclosed string in: " + text);
                        }
                        char d = text.charAt(i++);
                        if (d == '\'') {
                            if (i < n && text.charAt(i) == '\'') {
                                sb.append('\'');
                                i++;
                            } else {
                                break;
                            }
                        } else {
                            sb.append(d);
                        }
                    }
                    toks.add(new Tok(STR, text.substring(s, i), sb.toString(), s, i));
                } else {
                    String two = i + 1 < n ? text.substring(i, i + 2) : "";
                    if ("==".equals(two) || "!=".equals(two) || "<>".equals(two) || "<=".equals(two) || ">=".equals(two)) {
                        i += 2;
                    } else if ("=<>+-*/(),".indexOf(c) >= 0) {
                        i++;
                    } else {
                        throw new IllegalArgumentException("Unexpected '" + c + "' in: " + text);
                    }
                    toks.add(new Tok(SYM, text.substring(s, i), null, s, i));
                }
            }
            toks.add(new Tok(END, "", null, n, n));
        }

        IllegalArgumentException error(String msg) {
            return new IllegalArgumentException(msg + " at " + toks.get(p).start + " in: " + text);
        }

        Tok peek() {
            return toks.get(p);
        }

        boolean isWord(Tok t, String w) {
            return t.kind == WORD && t.text.equalsIgnoreCase(w);
        }

        boolean word(String w) {
            if (isWord(peek(), w)) {
                p++;
                return true;
            }
            return false;
        }

        boolean sym(String s) {
            Tok t = peek();
            if (t.kind == SYM && t.text.equals(s)) {
                p++;
                return true;
            }
            return false;
        }

        void expectWord(String w) {
            if (!word(w)) {
                throw error("'" + w + "' expected");
            }
        }

        void expectSym(String s) {
            if (!sym(s)) {
                throw error("'" + s + "' expected");
            }
        }

        void expectEnd() {
            if (peek().kind != END) {
                throw error("unexpected '" + peek().text + "'");
            }
        }

        List<Item> items(boolean sql) {
            List<Item> items = new ArrayList<>();
            do {
                int start = peek().start;
                Node n = expr();
                String text0 = text.substring(start, toks.get(p - 1).end).trim();
                String name;
                Tok t = peek();
                if (word("as")) {
                    name = toks.get(p++).text;
                } else if (t.kind == WORD && !KEYWORDS.contains(t.text.toLowerCase(Locale.ROOT))
                        && !(sql && isWord(t, "group") && isWord(toks.get(p + 1), "by"))) {
                    name = t.text;
                    p++;
                } else {
                    name = text0;
                }
                items.add(new Item(n, name));
            } while (sym(","));
            return items;
        }

        Node expr() {
            Node l = and();
            while (word("or")) {
                l = logic(false, l, and());
            }
            return l;
        }

        Node and() {
            Node l = not();
            while (word("and")) {
                l = logic(true, l, not());
            }
            return l;
        }

        Node not() {
            if (word("not")) {
                return Expr.not(not());
            }
            return predicate();
        }

        Node predicate() {
            Node l = additive();
            Tok t = peek();
            if (t.kind == SYM && List.of("=", "==", "!=", "<>", "<", "<=", ">", ">=").contains(t.text)) {
                p++;
                return cmp(t.text, l, additive());
            }
            if (word("is")) {
                boolean neg = word("not");
                expectWord("null");
                return isNull(l, neg);
            }
            boolean neg = word("not");
            if (word("in")) {
                expectSym("(");
                List<Node> list = new ArrayList<>();
                if (!sym(")")) {
                    do {
                        list.add(expr());
                    } while (sym(","));
                    expectSym(")");
                }
                return in(l, list, neg);
            }
            if (word("like")) {
                return like(l, additive(), neg);
            }
            if (neg) {
                throw error("'in' or 'like' expected");
            }
            return l;
        }

        Node additive() {
            Node l = multiplicative();
            while (true) {
                if (sym("+")) {
                    l = arith('+', l, multiplicative());
                } else if (sym("-")) {
                    l = arith('-', l, multiplicative());
                } else {
                    return l;
                }
            }
        }

        Node multiplicative() {
            Node l = unary();
            while (true) {
                if (sym("*")) {
                    l = arith('*', l, unary());
                } else if (sym("/")) {
                    l = arith('/', l, unary());
                } else {
                    return l;
                }
            }
        }

        Node unary() {
            if (sym("-")) {
                return negate(unary());
            }
            if (sym("+")) {
                return unary();
            }
            return primary();
        }

        Node primary() {
            Tok t = toks.get(p++);
            if (t.kind == NUM || t.kind == STR) {
                return new Lit(t.value);
            }
            if (t.kind == SYM && "(".equals(t.text)) {
                Node n = expr();
                expectSym(")");
                return n;
            }
            if (t.kind != WORD) {
                p--;
                throw error("unexpected '" + t.text + "'");
            }
            String w = t.text.toLowerCase(Locale.ROOT);
            if ("null".equals(w)) {
                return new Lit(null);
            } else if ("true".equals(w) || "false".equals(w)) {
                return new Lit("true".equals(w));
            } else if ("case".equals(w)) {
                return caseExpr();
            }
            if (sym("(")) {
                if ("cast".equals(w)) {
                    Node x = expr();
                    expectWord("as");
                    String target = toks.get(p++).text;
                    expectSym(")");
                    return cast(x, target);
                }
                if (List.of("sum", "max", "min", "count", "avg").contains(w)) {
                    Node arg = sym("*") ? null : expr();
                    expectSym(")");
                    Agg a = new Agg(w, arg);
                    aggs.add(a);
                    return a;
                }
                List<Node> args = new ArrayList<>();
                if (!sym(")")) {
                    do {
                        args.add(expr());
                    } while (sym(","));
                    expectSym(")");
                }
                return func(w, args);
            }
            int i = resolve(t.text);
            if (i < 0) {
                p--;
                throw error("unknown field '" + t.text + "' (fields " + meta + ")");
            }
            return new Col(i, meta.getField(i).getDataType());
        }

        private int resolve(String name) {
            int n = meta.getFieldCount();
            if (split < 0) {
                return meta.getFieldIndex(name, false);
            }
            int from = preferRight ? split : 0;
            for (int k = 0; k < n; k++) {
                int i = (from + k) % n;
                if (meta.getFieldName(i).equalsIgnoreCase(name)) {
                    return i;
                }
            }
            return -1;
        }

        Node caseExpr() {
            Node base = peek().kind == WORD && isWord(peek(), "when") ? null : expr();
            List<Node> conds = new ArrayList<>();
            List<Node> values = new ArrayList<>();
            while (word("when")) {
                Node c = expr();
                conds.add(base == null ? c : cmp("=", base, c));
                expectWord("then");
                values.add(expr());
            }
            Node otherwise = word("else") ? expr() : null;
            expectWord("end");
            return caseWhen(conds, values, otherwise);
        }
    }
}
