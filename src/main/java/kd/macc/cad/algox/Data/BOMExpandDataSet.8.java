package kd.macc.cad.algox.Data;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.input.StandCostCalcParam;

public class BOMExpandDataSet implements Serializable {

    /**
     * 节点队列
     */
    private List<BOMExpandNode> nodeList = new ArrayList<>();

    /**
     * 计算参数
     */
    private StandCostCalcParam calcParam = null;

    private Map<Long, BOMExpandNode> bomExpandNodeMap = new HashMap<>(16);

    /**
     * 已展开的节点ID
     */
    private Set<Long> alreadyExpandedNodeIds = Sets.newHashSet();

    /**
     * 已经有展开过的物料
     */
    private Set<Long> alreadyExpandedMatIds = Sets.newHashSet();

    /**
     * 根节点
     */
    private List<BOMExpandNode> roots = new ArrayList<>();

    /**
     * Splices each sub-part tree's nodes under every node in a larger tree that expands into that
     * part. The copies are appended to nodeList.
     */
    public void partInPart(){
        Map<Long, Set<Long>> partInTreeMap = getPartBomInTrees();

        if(partInTreeMap.isEmpty() ) {
            return;
        }

        Map<Long, List<BOMExpandNode>> listMap = new HashMap<>();

        for(BOMExpandNode node : nodeList){

            // Tree roots are left out of the grouping, so only nodes below a root get copied into
            // other trees.
            if(node.getBomTreeRootId() == node.getBomId()) {
                continue;
            }

            if(getPartBomInTrees().containsKey(node.getBomTreeRootId())){

                if(listMap.containsKey(node.getBomTreeRootId())){

                    listMap.get(node.getBomTreeRootId()).add(node);

                }else{

                    List<BOMExpandNode> list = new ArrayList<>();
                    list.add(node);
                    listMap.put(node.getBomTreeRootId(), list);

                }
            }
        }

        for(Long treeId: partBomInTrees.keySet()){
            copySubPartTree2BigPart(treeId, listMap);
        }

    }

    private void copySubPartTree2BigPart (long bigPartTreeId, Map<Long, List<BOMExpandNode>> listMap){

        for(BOMExpandNode node : listMap.get(bigPartTreeId)){

            merge(node,node.getBomTreePath(), listMap);
        }
    }

    private void merge(BOMExpandNode node, String rootPth, Map<Long, List<BOMExpandNode>> listMap){

        // 判断当前物料是否也是已经被展开过的
        if(node.getExpandBomId() != 0L && listMap.containsKey(node.getExpandBomId())) {
            // Sub-part tree paths start with their root BOM ID, and that ID equals this node's
            // expand BOM ID. Swapping the "ID@" prefix re-roots every copied path under this
            // node's path. String.replace swaps every occurrence, not only the leading one.
            String oldBomTreePathPrex = node.getExpandBomId() + "@";
            String newBomTreePathPrex = rootPth + "@";

            // 复制子部件树的节点，并把树路径前缀替换为当前节点的路径
            for (BOMExpandNode subNode : listMap.get(node.getExpandBomId())) {

                BOMExpandNode subNodeNew = subNode.copy();
                String treePath = subNodeNew.getBomTreePath();
                treePath = treePath.replace(oldBomTreePathPrex,newBomTreePathPrex);

                String[] children = treePath.split("@");

                subNodeNew.setBomTreeRootId(node.getBomTreeRootId());
                subNodeNew.setBomTreePath(treePath);
                // Level is the number of path segments minus one. For example, with node path
                // "100@200" and expand BOM 300, sub-node path "300@301" becomes "100@200@301",
                // which gives level 2.
                subNodeNew.setLevel(children.length -1 );

                nodeList.add(subNodeNew);

                // Copies carry the same expand BOM ID as their source, so recursing on them also
                // splices in parts nested inside parts.
                merge(subNodeNew, subNodeNew.getBomTreePath(), listMap);
            }
        }
    }

    // 统计BOM树的个数：不包含小部件 ，包含小部件
    public int[] countBomTree(){

        int nonPartTreeCount = 0;
        int partTreeCount = 0;

        Set<Long> bomTreeRootIdMap = new HashSet<>();

        // A tree is counted once, by its root ID, and classified by the node type of the first
        // node seen with that root. A root ID of 0 is not counted.
        for(BOMExpandNode node : nodeList){

            if(node.getBomTreeRootId() != 0L && !bomTreeRootIdMap.contains(node.getBomTreeRootId())){
                bomTreeRootIdMap.add(node.getBomTreeRootId());
                // Node type 10 counts as a tree without small parts. Any other type counts as a
                // tree with them.
                if (node.getNodeType() == 10 ){
                    nonPartTreeCount++ ;
                }else {
                    partTreeCount ++;
                }
            }
        }

        // Index 0 holds trees without small parts and index 1 holds trees with them.
        return new int[]{nonPartTreeCount, partTreeCount};

    }

    public DataSet toDataSet(){

        Algo algo = Algo.create("kd.macc.cad.algox.Data.BOMExpandDataSet.toDataSet");
        DataSetBuilder builder = algo.createDataSetBuilder(BOMExpandNode.getRowMeta());

        for (BOMExpandNode node : nodeList) {
            builder.append(node.toRow());
        }

        return builder.build();
    }


    /**
     * The nodeList parameter shadows the field, so only the passed nodes are written.
     */
    public DataSet toCacheDataSet(List<BOMExpandNode> nodeList) {
        DataSetBuilder dsb = Algo.create("kd.macc.cad.algox.Data.BOMExpandDataSet.fromCacheId")
                .createDataSetBuilder(BOMExpandNode.getRowMeta());
        List<String> existKcs = new ArrayList<>(200);
        Object calBomDistinct = StdCalculateHelper.getParamValue("calBomDistinct");
        Boolean isDistinct = "1".equals(calBomDistinct) ? Boolean.TRUE : Boolean.FALSE;
        for (BOMExpandNode bomExpandNode : nodeList) {
            // When the parameter "calBomDistinct" is "1", only the first node for each material
            // key column is kept. Later duplicates are dropped.
            if(isDistinct){
                if(existKcs.contains(bomExpandNode.getMaterial().getKeycol())){
                    continue;
                }
                existKcs.add(bomExpandNode.getMaterial().getKeycol());
            }
            dsb.append(bomExpandNode.values());
        }

        return dsb.build();

    }

    /**
     * Nothing is written unless both the calculation parameter and its logger are present.
     */
    private void write2Log(String desc) {
        if (calcParam != null && calcParam.getBizLogger() != null) {
            calcParam.getBizLogger().writeInfo(
                    ResManager.loadKDString("构建BOM树", "BOMExpandDataSet_7", "macc-cad-algox", new Object[0]),
                    desc);
        }
    }

    /**
     * 将bom树记录到debug日志中
     */
    public void writeDebugLog() {
        if (calcParam != null && calcParam.getBizLogger() != null) {
            calcParam.getBizLogger().writeDebug(
                    ResManager.loadKDString("BOM树", "BOMExpandDataSet_8", "macc-cad-algox", new Object[0]),
                    ResManager.loadKDString("Node ID\tBOM ID\t Material \t ParentBomId \tExpandBomId\tBOM TreeID\tBOM TreePath\tLevel\tIs Part\tIs Leaf\t成品率\t分子\t分母\t", "BOMExpandDataSet_9", "macc-cad-algox", new Object[0]));
            for (BOMExpandNode node : nodeList) {
                calcParam.getBizLogger().writeDebug(
                        ResManager.loadKDString("BOM树", "BOMExpandDataSet_8", "macc-cad-algox", new Object[0]),
                        node.toDebugLog());
            }
        }
    }

    /**
     * Returns the live list, so changes made by callers alter this data set.
     */
    public List<BOMExpandNode> getNodeList() {
        return nodeList;
    }

    private Map<Long, Long> bomIdAndNodeMap = new HashMap<>(16);

    private Map<Long, List<Long>> parentBomIdAndNodeMap = new HashMap<>(16);

    private Map<String, List<Long>> matKeycolAndNodeMap = new HashMap<>(16);

    /**
     * Groups the node under its parent BOM ID in the given map, creating the list on first use.
     */
    private void setParentBomIdAndNodeMap(BOMExpandNode bomExpandNode, Map<Long, List<BOMExpandNode>> nodeMap) {
        long parentBomId = bomExpandNode.getParentBomId();
        nodeMap.computeIfAbsent(parentBomId, p -> new ArrayList<>()).add(bomExpandNode);
    }

    public Set<Long> getAlreadyExpandedNodeIds() {
        return alreadyExpandedNodeIds;
    }

    public Set<Long> getAlreadyExpandedMatIds() {
        return alreadyExpandedMatIds;
    }

    public List<BOMExpandNode> getRoots(){
        return this.roots;
    }

    private Map<Long, Set<Long>> partBomInTrees = new HashMap<>();

    public void setBomIdAndNodeMap(Map<Long, Long> bomIdAndNodeMap) {
        this.bomIdAndNodeMap = bomIdAndNodeMap;
    }

    public void setMatKeycolAndNodeMap(Map<String, List<Long>> matKeycolAndNodeMap) {
        this.matKeycolAndNodeMap = matKeycolAndNodeMap;
    }

    public void setParentBomIdAndNodeMap(Map<Long, List<Long>> parentBomIdAndNodeMap) {
        this.parentBomIdAndNodeMap = parentBomIdAndNodeMap;
    }

    public Map<Long, BOMExpandNode> getBomExpandNodeMap() {
        return bomExpandNodeMap;
    }

    public void setBomExpandNodeMap(Map<Long, BOMExpandNode> bomExpandNodeMap) {
        this.bomExpandNodeMap = bomExpandNodeMap;
    }

}
