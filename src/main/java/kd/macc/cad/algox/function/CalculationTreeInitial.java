/*
 * Builds a standard cost calculation tree from BOM rows. init turns rows into CalculationNode
 * objects, grouping them into one CalculationTree per root id taken from each node's BOM tree
 * path, and attaches cost sub-elements read from the trailing columns of rows of node type 20.
 * After every tree is built, the tree whose root is not a part becomes the main tree, and copies
 * of the part trees are grafted under its nodes that expand each part's BOM; with no such tree a
 * part tree is returned instead. Collected BOM setting ids are then loaded into the returned tree.
 * standCostCalcParam, set before init, decides whether material versions are kept and where log
 * output goes.
 */
package kd.macc.cad.algox.function;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.algox.Data.CalculationNode;
import kd.macc.cad.algox.Data.CalculationNodeSubElement;
import kd.macc.cad.algox.Data.CalculationTree;
import kd.macc.cad.algox.Data.Material;
import kd.macc.cad.algox.input.CalcStandCostCalcParam;

public class CalculationTreeInitial {
    private static final Log LOGGER = LogFactory.getLog(CalculationTreeInitial.class);
    /**
     * May stay null; material versions are then kept and no business log is written.
     */
    private CalcStandCostCalcParam standCostCalcParam = null;

    public CalcStandCostCalcParam getStandCostCalcParam() {
        return standCostCalcParam;
    }

    public void setStandCostCalcParam(CalcStandCostCalcParam standCostCalcParam) {
        this.standCostCalcParam = standCostCalcParam;
    }

    public CalculationTree init(Iterable<RowX> rowXIterable){
        Map<String,CalculationTree> treeMap = new HashMap<>();
        CalculationTree currentTree = null;
        CalculationNode node = null;
        int count = 0;
        Set<Long> bomSettingSet = new HashSet<>();
        // Each node's rows must be consecutive: a new node starts whenever the first column
        // differs from the previous row's, so a node id seen again later becomes a second node.
        for(RowX rowX : rowXIterable) {
            long nodeId = rowX.getLong(0);
            if(node == null || node.getNodeId() != nodeId){
                node = CalculationNode.fromRowX(rowX,standCostCalcParam == null || standCostCalcParam.isUseMatVersion());
                //判断是否属于上一个树，还是新的树
                String[] pathArr = node.getBomTreePath().split("@");
                // The first "@" segment of the path is the root id, so path "100@205@310" puts the
                // node in tree 100.
                String rootId = pathArr[0];
                if(treeMap.containsKey(rootId)){
                    currentTree = treeMap.get(rootId);
                }
                else{
                    currentTree = new CalculationTree();
                    treeMap.put(rootId,currentTree);
                }
                node.setBomTreeRootId(Long.parseLong(rootId));
                currentTree.appendRow(node);
            }
            // From column 30: element, sub-element, qty, price, cost, type, activity, calc basis,
            // then material id at 38; aux property (39) and version (40) are read only when the
            // material id is non-zero.
            int i = 30;
            if(node.getNodeType() == 20) {
                    CalculationNodeSubElement subElement = new CalculationNodeSubElement();
                    subElement.setElement(rowX.getLong(i++));
                    subElement.setSubElement(rowX.getLong(i++));
                    subElement.setQty(rowX.getBigDecimal(i++));
                    subElement.setPrice(rowX.getBigDecimal(i++));
                    subElement.setCost(rowX.getBigDecimal(i++));
                    subElement.setType(rowX.getInteger(i++));
                    subElement.setActivityId(rowX.getLong(i++));
                    subElement.setCalcbasis(rowX.getString(i++));
                    long materialId = rowX.getLong(i++);
                    if(materialId != 0){
                        Material material = new Material();
                        material.setMaterialId(materialId);
                        material.setMaterialAuxPropId(rowX.getLong(i++));
                        material.setMaterialVer(rowX.getLong(i));
                        // The version is forced to 0 when the parameter says material versions are
                        // not used.
                        if(standCostCalcParam != null && !standCostCalcParam.isUseMatVersion()){
                            material.setMaterialVer(0L);
                        }
                        subElement.setMaterial(material);
                    }
                    node.getSubElementList().add(subElement);
            }
            else if(node.getBomSettingID() > 0){
                // BOM setting ids are collected only from nodes that are not of type 20.
                bomSettingSet.add(node.getBomSettingID());
            }
            // Counts input rows, not nodes, for the log line below.
            count++;
        }
        write2Log(String.format(ResManager.loadKDString("输入bom数据%s行", "CalculationTreeInitial_0", "macc-cad-algox", new Object[0]), count));
        CalculationTree mainTree = null;
        Set<CalculationTree> partTreeSet = new HashSet<>();
        for(CalculationTree tree : treeMap.values()){
            tree.buildTree();
            // If any tree has no root after building, the whole result is null.
            if(tree.getRoot() == null){
                return null;
            }
            if(!tree.getRoot().isPart()){
                // With several non-part roots, the last one in map iteration wins.
                mainTree = tree;
            }
            else{
                partTreeSet.add(tree);
            }
        }
        if(mainTree != null){
            if(partTreeSet.size() > 0){
                mergePartTree(mainTree,partTreeSet);
                write2Log(String.format(ResManager.loadKDString("非公共件树构建,公共件%s个", "CalculationTreeInitial_1", "macc-cad-algox", new Object[0]), partTreeSet.size()));
            }
            else{
                write2Log(ResManager.loadKDString("非公共件树构建,无公共件", "CalculationTreeInitial_2", "macc-cad-algox", new Object[0]));
            }
        }
        else{
            // Without a main tree, whichever part tree the set yields last is returned.
            for(CalculationTree tree : partTreeSet){
                mainTree = tree;
            }
            write2Log(ResManager.loadKDString("公共件树构建", "CalculationTreeInitial_3", "macc-cad-algox", new Object[0]));
        }
        if(mainTree != null) {
            mainTree.getBomSetting(bomSettingSet);
            write2Log(ResManager.loadKDString("获取bom设置信息", "CalculationTreeInitial_4", "macc-cad-algox", new Object[0]));
        }
        return mainTree;
    }

    private void mergePartTree(CalculationTree mainTree,Set<CalculationTree> partTrees){
        for(CalculationTree partTree : partTrees){
            for(CalculationNode node : mainTree.getNodeList()){
                // An expandBomId of 0 means the node expands no BOM; a part tree matching several
                // nodes is copied under each of them.
                if(node.getExpandBomId() != 0 && node.getExpandBomId() == partTree.getRoot().getBomId()){
                    copySubNodes(partTree.getRoot(),node);
                    for(CalculationNodeSubElement subElement : partTree.getRoot().getSubElementList()){
                        // Sub-elements are copied so main-tree nodes do not share objects with the
                        // part tree.
                        node.getSubElementList().add(subElement.copy());
                    }
                }
            }
        }
    }

    private void copySubNodes(CalculationNode fromNode,CalculationNode toNode){
        // Each receiving node, and every copy at each level through recursion, is marked
        // calculated.
        toNode.setCalculated(true);
        List<CalculationNode> subNodes = fromNode.getSubNodes();
        for(CalculationNode subNode : subNodes){
            CalculationNode copyNode = subNode.copy();
            toNode.getSubNodes().add(copyNode);
            // Copies take the target's root id and are attached one level below their new parent
            // before their own children are copied.
            copyNode.setBomTreeRootId(toNode.getBomTreeRootId());
            copyNode.appendToParent(toNode,toNode.getLevel() +1);
            copySubNodes(subNode,copyNode);
        }
    }

    private void write2Log(String desc, Boolean... isWriteToDb){
        // Output happens only when exactly one flag is passed: FALSE writes an info log, TRUE
        // writes to the business logger when the parameter and logger exist; without a flag
        // nothing is written.
        if(isWriteToDb.length == 1 && isWriteToDb[0].equals(Boolean.FALSE)) {
            LOGGER.info(String.format("计算工艺路线的工费成本:%s", desc));
        }
        if(isWriteToDb.length == 1 && isWriteToDb[0].equals(Boolean.TRUE)) {
            if(standCostCalcParam != null && standCostCalcParam.getBizLogger()!= null)
                standCostCalcParam.getBizLogger().writeInfo(ResManager.loadKDString("计算工艺路线的工费成本", "CalculationTreeInitial_6", "macc-cad-algox", new Object[0]), desc);
        }
    }
}
