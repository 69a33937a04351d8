/*
 * Carries BOM expansion output on to the calculation: a list of cached data sets and a map from a
 * Long key to a set of part BOM ids.
 */
package kd.macc.cad.algox.Data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;

/**
 * BOM展开及检查的结果，卷算时复用：每批BOM树一个缓存数据集，以及BOM树包含的部件BOM。
 */
public class CheckResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so it is not serialized and is null after deserialization, since the initialiser
     * does not run then.
     */
    private transient List<DataSet> checkDataSetCaches = new ArrayList<>();

    private Map<Long, Set<Long>> partBomInTrees = new HashMap<>();

    public List<DataSet> getCheckDataSetCaches() {
        return checkDataSetCaches;
    }

    public void setCheckDataSetCaches(List<DataSet> checkDataSetCaches) {
        this.checkDataSetCaches = checkDataSetCaches;
    }

    public Map<Long, Set<Long>> getPartBomInTrees() {
        return partBomInTrees;
    }

    public void setPartBomInTrees(Map<Long, Set<Long>> partBomInTrees) {
        this.partBomInTrees = partBomInTrees;
    }
}
