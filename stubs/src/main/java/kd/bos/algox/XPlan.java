// Stand-in for the host platform (kd.bos.algox): a dataflow job run in memory, in this process.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BinaryOperator;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Input;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;

/**
 * The plan of a job: each step knows its row meta at once and computes its rows (once) when an
 * output needs them at commit. Functions are called directly on the instances given.
 */
final class XPlan {

    private XPlan() {
    }

    static final class Session implements JobSession {
        private final String name;
        private final List<Step> steps = new ArrayList<>();
        private final List<Output> outputs = new ArrayList<>();
        private final Map<String, MemDataSet> results = new HashMap<>();

        Session(String name) {
            this.name = name;
        }

        @Override
        public DataSetX fromInput(Input... inputs) {
            RowMeta meta = null;
            List<Object[]> rows = new ArrayList<>();
            for (Input in : inputs) {
                DataSet ds = ((DataSetInput) in).getDataSet();
                if (meta == null) {
                    meta = ds.getRowMeta();
                    rows.addAll(MemDataSet.rowsOf(ds));
                } else {
                    for (Object[] r : MemDataSet.rowsOf(ds)) {
                        rows.add(MemDataSet.conform(r, meta));
                    }
                }
            }
            return new Step(this, meta, () -> rows);
        }

        /**
         * timeout and unit are ignored in this stub: every output's steps run to the end in the
         * calling thread, and no timeout exception is thrown. The platform's commit is bounded by
         * the timeout it is given.
         */
        @Override
        public void commit(int timeout, TimeUnit unit) {
            for (int i = 0; i < steps.size(); i++) {
                List<Object[]> rows = steps.get(i).rows();
                Output out = outputs.get(i);
                if (out instanceof DataSetOutput) {
                    RowMeta meta = ((DataSetOutput) out).getRowMeta();
                    List<Object[]> kept = new ArrayList<>(rows.size());
                    for (Object[] r : rows) {
                        kept.add(MemDataSet.conform(r, meta));
                    }
                    results.put(out.getId(), new MemDataSet(meta, kept));
                }
            }
        }

        @Override
        public DataSet readDataSet(String outputId) {
            MemDataSet ds = results.get(outputId);
            if (ds == null) {
                throw new IllegalStateException("Job " + name + " has no committed output " + outputId);
            }
            return ds.copy();
        }
    }

    static final class Step implements GroupbyDataSetX {
        private final Session session;
        private final RowMeta meta;
        private final Supplier<List<Object[]>> source;
        private List<Object[]> result;
        /** Set on a group-by step: the grouped step, its keys and the sums asked for. */
        private Step grouped;
        private String[] keys;
        private List<String> sums;

        Step(Session session, RowMeta meta, Supplier<List<Object[]>> source) {
            this.session = session;
            this.meta = meta;
            this.source = source;
        }

        List<Object[]> rows() {
            if (result == null) {
                result = source.get();
            }
            return result;
        }

        /** A step computed by a data-set operation; its meta comes from the operation on no rows. */
        private Step derive(UnaryOperator<DataSet> op) {
            RowMeta m = op.apply(new MemDataSet(meta, new ArrayList<>())).getRowMeta();
            return new Step(session, m, () -> MemDataSet.rowsOf(op.apply(new MemDataSet(meta, rows()))));
        }

        private Step groupStep(String[] fields, List<String> sumFields) {
            Step g = derive(ds -> {
                GroupbyDataSet gb = ds.groupBy(fields);
                for (String s : sumFields) {
                    gb.sum(s);
                }
                return gb.finish();
            });
            g.grouped = this;
            g.keys = fields;
            g.sums = sumFields;
            return g;
        }

        @Override
        public RowMeta getRowMeta() {
            return meta;
        }

        @Override
        public GroupbyDataSetX groupBy(String[] fields) {
            return groupStep(fields, Collections.emptyList());
        }

        @Override
        public GroupbyDataSetX sum(String field) {
            if (grouped == null) {
                throw new IllegalStateException("sum needs a groupBy first");
            }
            List<String> more = new ArrayList<>(sums);
            more.add(field);
            return grouped.groupStep(keys, more);
        }

        /** On a group-by step, once per group of the grouped rows; otherwise once for all rows. */
        @Override
        public DataSetX reduceGroup(GroupReduceFunction function) {
            Step src = grouped != null ? grouped : this;
            String[] groupKeys = grouped != null ? keys : null;
            function.sourceRowMeta = src.meta;
            RowMeta out = function.getResultRowMeta();
            return new Step(session, out, () -> {
                Collection<List<Object[]>> groups = groupKeys == null ? Collections.singletonList(src.rows())
                        : new MemDataSet.Groups(src.rows(), src.meta, groupKeys).map.values();
                List<Object[]> rows = new ArrayList<>();
                for (List<Object[]> g : groups) {
                    List<RowX> in = new ArrayList<>(g.size());
                    for (Object[] r : g) {
                        in.add(new RowX(r.clone()));
                    }
                    function.reduce(in, row -> rows.add(MemDataSet.conform(row.values(), out)));
                }
                return rows;
            });
        }

        @Override
        public DataSetX map(MapFunction function) {
            function.sourceRowMeta = meta;
            RowMeta out = function.getResultRowMeta();
            return new Step(session, out, () -> {
                List<Object[]> rows = new ArrayList<>();
                for (Object[] r : rows()) {
                    RowX x = function.map(new RowX(r.clone()));
                    if (x != null) {
                        rows.add(MemDataSet.conform(x.values(), out));
                    }
                }
                return rows;
            });
        }

        @Override
        public JoinDataSetX leftJoin(DataSetX other) {
            return new JoinX(this, (Step) other);
        }

        @Override
        public DataSetX removeFields(String[] fields) {
            return derive(ds -> ds.removeFields(fields));
        }

        @Override
        public void output(Output output) {
            session.steps.add(this);
            session.outputs.add(output);
        }
    }

    static final class JoinX implements JoinDataSetX {
        private final Step left;
        private final Step right;
        private final List<String[]> on = new ArrayList<>();

        JoinX(Step left, Step right) {
            this.left = left;
            this.right = right;
        }

        @Override
        public JoinDataSetX on(String leftField, String rightField) {
            on.add(new String[]{leftField, rightField});
            return this;
        }

        @Override
        public DataSetX select(String[] leftFields, String[] rightFields) {
            BinaryOperator<DataSet> op = (a, b) -> {
                JoinDataSet j = a.leftJoin(b);
                for (String[] k : on) {
                    j = j.on(k[0], k[1]);
                }
                return j.select(leftFields, rightFields).finish();
            };
            RowMeta m = op.apply(new MemDataSet(left.meta, new ArrayList<>()),
                    new MemDataSet(right.meta, new ArrayList<>())).getRowMeta();
            return new Step(left.session, m, () -> MemDataSet.rowsOf(op.apply(new MemDataSet(left.meta, left.rows()),
                    new MemDataSet(right.meta, right.rows()))));
        }
    }
}
