/*
 * Collects calculation nodes in arrival order, then links them into one tree by matching each
 * node's parent expand-node id against node ids. It also keeps a per-BOM-id cache of cost BOM
 * settings for the nodes it holds. getBomSetting(Set) fills the cache and getBomSetting(long)
 * reads it. The cache is transient, so it is recreated on demand after deserialization.
 */
package kd.macc.cad.algox.Data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.algox.utils.CadEmptyUtils;

/**
 * 一棵卷算BOM树：按到达顺序登记节点，再按父节点id（parentBomExpandNodeId）连成树
 */
public class CalculationTree implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Log logger = LogFactory.getLog(CalculationTree.class);

    private final List<CalculationNode> nodeList = new ArrayList<>(16);

    private CalculationNode root = null;

    /** BOM id -> 成本BOM设置（cad_bomsetting），只在计算进程内使用 */
    private transient Map<Long, DynamicObject> bomSettingMap = new HashMap<>(16);

    public void appendRow(CalculationNode node) {
        nodeList.add(node);
    }

    /**
     * 节点挂到 nodeId 等于其 parentBomExpandNodeId 的节点下；列表中找不到父节点的第一个节点为根
     */
    public void buildTree() {
        Map<Long, CalculationNode> nodeMap = new HashMap<>(nodeList.size() * 2);
        for (CalculationNode node : nodeList) {
            // When two nodes share an id, the first one seen is the one children attach to.
            nodeMap.putIfAbsent(node.getNodeId(), node);
        }
        root = null;
        for (CalculationNode node : nodeList) {
            CalculationNode parent = nodeMap.get(node.getParentBomExpandNodeId());
            // A node whose parent id matches no node, or only itself, is a root candidate. Only
            // the first such node becomes root; later ones stay in nodeList without a place in the
            // tree. Example: A (id 1, parent 0), B (2, parent 1) and C (3, parent 1) give root A
            // with children B then C.
            if (parent != null && parent != node) {
                parent.getSubNodes().add(node);
            } else if (root == null) {
                root = node;
            }
        }
    }

    public CalculationNode getRoot() {
        return root;
    }

    public List<CalculationNode> getNodeList() {
        return nodeList;
    }

    /**
     * 加载节点用到的成本BOM设置，按节点的BOM id（及展开BOM id）和设置的BOM缓存
     */
    public void getBomSetting(Set<Long> bomSettingIds) {
        // bomSettingMap is transient, so after deserialization it is null despite its initialiser.
        // It is recreated here, and the lookup checks for null.
        if (bomSettingMap == null) {
            bomSettingMap = new HashMap<>(16);
        }
        if (CadEmptyUtils.isEmpty(bomSettingIds)) {
            return;
        }
        DynamicObject[] settings = BusinessDataServiceHelper.load("cad_bomsetting",
                "id,bom,chargedefsubelement,chargestdrate,considersubmaterialloss,lossrateformula,consideryieldrate",
                new QFilter[]{new QFilter("id", "in", bomSettingIds)});
        Map<Long, DynamicObject> settingMap = new HashMap<>(settings.length * 2);
        for (DynamicObject setting : settings) {
            settingMap.put(setting.getLong("id"), setting);
        }
        for (CalculationNode node : nodeList) {
            DynamicObject setting = settingMap.get(node.getBomSettingID());
            if (setting == null) {
                continue;
            }
            // Node mappings come first and use putIfAbsent, so a BOM id keeps the setting of the
            // first node that names it, ahead of any setting whose own bom field is that id.
            if (node.getBomId() != 0) {
                bomSettingMap.putIfAbsent(node.getBomId(), setting);
            }
            if (node.getExpandBomId() != 0) {
                bomSettingMap.putIfAbsent(node.getExpandBomId(), setting);
            }
        }
        for (DynamicObject setting : settings) {
            long bomId = setting.getLong("bom.id");
            // A zero BOM id is never used as a key, here or for node ids above; entries from
            // earlier calls are kept.
            if (bomId != 0) {
                bomSettingMap.putIfAbsent(bomId, setting);
            }
        }
    }

    public DynamicObject getBomSetting(long bomId) {
        return bomSettingMap == null ? null : bomSettingMap.get(bomId);
    }

    public void toLog() {
        StringBuilder sb = new StringBuilder();
        for (CalculationNode node : nodeList) {
            sb.append(node.toDebugLog());
        }
        logger.info(sb.toString());
    }
}
