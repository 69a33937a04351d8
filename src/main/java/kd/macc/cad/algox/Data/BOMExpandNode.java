/*
 * Holds one node of an expanded bill-of-materials tree: its BOM ids, quantity and scrap fields,
 * tree position and a shared Material. values() flattens the node into a fixed column order
 * described by the cached getRowMeta layout, and toRow wraps those values in a Row. copyTo and
 * copy clone a node under a fresh IDService id. appendToParent places a node under a parent by
 * extending the parent's path string. Node identity rests on nodeId alone, so equality, hashing
 * and toString all follow that id.
 */
package kd.macc.cad.algox.Data;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BOMExpandNode implements Serializable{
	private static final long serialVersionUID = 1L;
	private static final Log logger = LogFactory.getLog(BOMExpandNode.class);
    /**
     * Sole identity of the node: equals, hashCode and toString use only this value, and copyTo
     * replaces it with a fresh id.
     */
    private long nodeId = 0;
    private boolean isPart = false;
    private long bomId = 0;
    private long redundBomId = 0;
    /**
     * Defaults to one, as does stdQty; qtytype, the quantity fields and the scrap fields start
     * null and are written to rows as null until set.
     */
    private BigDecimal yieldrate = BigDecimal.ONE;
    private Material material = null;
    private long unitId = 0;
    private String qtytype;
    private BigDecimal qtynumerator;
    private BigDecimal qtydenominator;
    private BigDecimal fixscrap;
    private BigDecimal scraprate;
    private long parentBomId = 0;
    private long expandBomId = 0;
    private long bomTreeRootId = 0;
    private String bomTreePath = null;
    private int level = 0;
    private boolean isLeaf = false;
    private long bomSettingID = 0;
    private String keycol = null;
    private BigDecimal stdQty = BigDecimal.ONE;
    private long processEntryId = 0;
    private boolean isDelete = false;
    /**
     * No initializer, so it starts at 0. copyTo does not carry it over.
     */
    private long parentBomExpandNodeId;

    /**
     * Values for nodeType; a new node starts as BOMEXP_NONPART.
     */
    public static final int BOMEXP_NONPART = 10;
    public static final int BOMEXP_PART = 11;
    public static final int CALC_RESULT = 20;
    private int nodeType = BOMEXP_NONPART;
    /**
     * Positions in the values() order: nodeId sits at 0 and isPart at 1. CalculationNode.toRowX
     * writes its sub-element columns from endIndex onward.
     */
    public static final int IdIndex = 0;
    public final static int BOMTreeIDIndex = 22;
    public final static int PartIndex = 1;
    public final static int endIndex = 30;

    /**
     * Built once on first use and then shared by every instance.
     */
    private static RowMeta rowMeta = null;

    public static RowMeta getRowMeta() {
        if (rowMeta == null) {
            // The 36 columns here must stay in the same order as values() and
            // CalculationNode.fromRowX; inserting a field shifts every later index in both.
            Field[] fields = new Field[] {
                    new Field("nodeId", DataType.LongType),
                    new Field("isPart", DataType.BooleanType),
                    new Field("bomId", DataType.LongType),
                    new Field("yieldrate", DataType.createBigDecimalType(5)),
                    new Field("materialId", DataType.LongType),
                    new Field("materialVer", DataType.LongType),
                    new Field("materialAuxPropId", DataType.LongType),
                    new Field("configuredcode", DataType.LongType),
                    new Field("tracknumber", DataType.LongType),
                    new Field("project", DataType.LongType),
                    new Field("lot", DataType.StringType),
                    new Field("isEnableoutsource", DataType.BooleanType),
                    new Field("isuseauxpty", DataType.BooleanType),
                    new Field("isaffectprice", DataType.BooleanType),
                    new Field("isenablematerialversion", DataType.BooleanType),
                    new Field("unitId", DataType.LongType),
                    new Field("qtytype", DataType.StringType),
                    new Field("qtynumerator", DataType.BigDecimalType),
                    new Field("qtydenominator", DataType.BigDecimalType),
                    new Field("fixscrap", DataType.createBigDecimalType(5)),
                    new Field("scraprate", DataType.createBigDecimalType(5)),
                    new Field("parentBomId", DataType.LongType),
                    new Field("expandBomId", DataType.LongType),
                    new Field("bomTreeRootId", DataType.LongType),
                    new Field("bomTreePath", DataType.StringType),
                    new Field("level", DataType.IntegerType),
                    new Field("isLeaf", DataType.BooleanType),
                    new Field("nodeType", DataType.IntegerType),
                    new Field("bomSettingID", DataType.LongType),
                    new Field("isPurPrice", DataType.BooleanType),
                    new Field("materialAttr", DataType.StringType),
                    new Field("parentBomExpandNodeId", DataType.LongType),
                    new Field("stdqty", DataType.BigDecimalType),
                    new Field("processentryid", DataType.LongType),
                    new Field("wbs", DataType.LongType),
                    new Field("keycol", DataType.StringType)
            };
            rowMeta= new RowMeta(fields);
        }
        return rowMeta;
    }

    /**
     * Needs material to be set first, because values() reads from it.
     */
    public Row toRow() {
        return RowFactory.createRow(getRowMeta(), values());
    }

    /**
     * Fills the array in getRowMeta column order. The material columns and the isPurPrice,
     * materialAttr, wbs and keycol columns are read from the Material, so a null material throws
     * NullPointerException. The keycol column takes the Material's keycol, not this node's keycol
     * field.
     */
    public Object[] values() {
        int size = getRowMeta().getFieldCount();
        int index = 0;
        Object[] values = new Object[size];
        values[index++] = getNodeId();
        values[index++] = isPart();
        values[index++] = getBomId();
        values[index++] = getYieldrate();
        values[index++] = material.getMaterialId();
        values[index++] = material.getMaterialVer();
        values[index++] = material.getMaterialAuxPropId();
        values[index++] = material.getConfiguredcode();
        values[index++] = material.getTracknumber();
        values[index++] = material.getProject();
        values[index++] = material.getLot();
        values[index++] = material.isEnableoutsource();
        values[index++] = material.isIsuseauxpty();
        values[index++] = material.isAffectPrice();
        values[index++] = material.isIsenablematerialversion();
        values[index++] = getUnitId();
        values[index++] = getQtytype();
        values[index++] = getQtynumerator();
        values[index++] = getQtydenominator();
        values[index++] = getFixscrap();
        values[index++] = getScraprate();
        values[index++] = getParentBomId();
        values[index++] = getExpandBomId();
        values[index++] = getBomTreeRootId();
        values[index++] = getBomTreePath();
        values[index++] = getLevel();
        values[index++] = isLeaf();
        values[index++] = getNodeType();
        values[index++] = getBomSettingID();
        values[index++] = material.isPurPrice();
        values[index++] = material.getMaterialAttr();
        values[index++] = getParentBomExpandNodeId();
        values[index++] = getStdQty();
        values[index++] = getProcessEntryId();
        values[index++] = material.getWbs();
        values[index++] = material.getKeycol();
        return values;
    }

    /**
     * Gives the target a fresh IDService id and copies the BOM, quantity and tree fields. The
     * Material reference is passed as is, so both nodes share one Material object. redundBomId,
     * isDelete and parentBomExpandNodeId are not copied and keep the target's own values.
     */
    protected BOMExpandNode copyTo(BOMExpandNode node) {
        node.setNodeId(genNodeId());
        node.setPart(this.isPart());
        node.setBomId(this.getBomId());
        node.setYieldrate(this.getYieldrate());
        node.setMaterial(this.getMaterial());
        node.setUnitId(this.getUnitId());
        node.setQtytype(this.getQtytype());
        node.setQtynumerator(this.getQtynumerator());
        node.setQtydenominator(this.getQtydenominator());
        node.setFixscrap(this.getFixscrap());
        node.setScraprate(this.getScraprate());
        node.setParentBomId(this.getParentBomId());
        node.setExpandBomId(this.getExpandBomId());
        node.setBomTreeRootId(this.getBomTreeRootId());
        node.setBomTreePath(this.getBomTreePath());
        node.setLevel(this.getLevel());
        node.setLeaf(this.isLeaf());
        node.setNodeType(this.getNodeType());
        node.setBomSettingID(this.getBomSettingID());
        node.setStdQty(this.getStdQty());
        node.setProcessEntryId(this.getProcessEntryId());
        node.setKeycol(this.getKeycol());
        return node;
    }

    /**
     * Because copyTo assigns a new id, the copy compares by that id and not by the source's.
     */
    public BOMExpandNode copy() {
        BOMExpandNode node = new BOMExpandNode();
        return copyTo(node);
    }

    /**
     * Each call asks IDService for another long id.
     */
    public static long genNodeId() {
        return IDService.get().genLongId();
    }

    public BOMExpandNode() { }

    public long getNodeId() {
        return nodeId;
    }

    public void setNodeId(long nodeId) {
        this.nodeId = nodeId;
    }

    public boolean isPart() {
        return isPart;
    }

    public void setPart(boolean part) {
        isPart = part;
    }

    public long getBomId() {
        return bomId;
    }

    public void setBomId(long bomId) {
        this.bomId = bomId;
    }

    public BigDecimal getYieldrate() {
        return yieldrate;
    }

    public void setYieldrate(BigDecimal yieldrate) {
        this.yieldrate = yieldrate;
    }

    public long getParentBomId() {
        return parentBomId;
    }

    public void setParentBomId(long parentBomId) {
        this.parentBomId = parentBomId;
    }

    public long getExpandBomId() {
        return expandBomId;
    }

    public void setExpandBomId(long expandBomId) {
        this.expandBomId = expandBomId;
    }

    public long getBomTreeRootId() {
        return bomTreeRootId;
    }

    public void setBomTreeRootId(long bomTreeRootId) {
        this.bomTreeRootId = bomTreeRootId;
    }

    public String getBomTreePath() {
        return bomTreePath;
    }

    public void setBomTreePath(String bomTreePath) {
        this.bomTreePath = bomTreePath;
    }

    public Material getMaterial() {
        return material;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isLeaf() {
        return isLeaf;
    }

    public void setLeaf(boolean leaf) {
        isLeaf = leaf;
    }

    public long getUnitId() {
        return unitId;
    }

    public void setUnitId(long unitId) {
        this.unitId = unitId;
    }

    public String getQtytype() {
        return qtytype;
    }

    public void setQtytype(String qtytype) {
        this.qtytype = qtytype;
    }

    public BigDecimal getQtynumerator() {
        return qtynumerator;
    }

    public void setQtynumerator(BigDecimal qtynumerator) {
        this.qtynumerator = qtynumerator;
    }

    public BigDecimal getQtydenominator() {
        return qtydenominator;
    }

    public void setQtydenominator(BigDecimal qtydenominator) {
        this.qtydenominator = qtydenominator;
    }

    public BigDecimal getFixscrap() {
        return fixscrap;
    }

    public void setFixscrap(BigDecimal fixscrap) {
        this.fixscrap = fixscrap;
    }

    public BigDecimal getScraprate() {
        return scraprate;
    }

    public void setScraprate(BigDecimal scraprate) {
        this.scraprate = scraprate;
    }

    public int getNodeType(){
        return nodeType;
    }

    public void setNodeType(int nodeType){
        this.nodeType = nodeType;
    }

    public long getBomSettingID(){
        return bomSettingID;
    }

    public void setBomSettingID(long bomSettingID){
        this.bomSettingID = bomSettingID;
    }

    public BigDecimal getStdQty() {
        return stdQty;
    }

    public void setStdQty(BigDecimal stdQty) {
        this.stdQty = stdQty;
    }

    public long getProcessEntryId() {
        return processEntryId;
    }

    public void setProcessEntryId(long processEntryId) {
        this.processEntryId = processEntryId;
    }

    /**
     * Inherits the parent's tree root, then appends one "@"-separated segment to the parent's
     * path. If the parent path is "100@200" and expandBomId is 300, the path becomes
     * "100@200@300". If expandBomId is 0 and the material id is 55, it becomes "100@200@55", and
     * the material must then be set. A null parent path yields text starting with "null". The
     * result is always true.
     */
    public boolean appendToParent(BOMExpandNode parentNode, int level) {
        this.setBomTreeRootId(parentNode.getBomTreeRootId());
        // path segment is the expanded BOM if there is one, otherwise the material
        if (this.getExpandBomId() != 0) {
            String path = parentNode.getBomTreePath() + "@" + this.getExpandBomId();
            this.setBomTreePath(path);
        } else {
            String path = parentNode.getBomTreePath() + "@" + this.getMaterial().getMaterialId();
            this.setBomTreePath(path);
        }

        this.setLevel(level);

        return true;
    }

    @Override
    public String toString() {
        return String.valueOf(this.getNodeId());
    }

    @Override
    public boolean equals(Object obj) {
        // Any BOMExpandNode, including a CalculationNode, is equal when the node ids match.
        if(!(obj instanceof BOMExpandNode)) return false;
        return this.getNodeId()==((BOMExpandNode)obj).getNodeId();
    }

    @Override
    public int hashCode() {
        // Hashes the decimal text of nodeId, so nodes that are equal by id always hash alike.
        return String.valueOf(this.getNodeId()).hashCode();
    }

    /**
     * One tab-separated line; the material column uses Material's toString.
     */
    public String toDebugLog() {
        return this.getNodeId()+"\t"
                +this.getBomId()+"\t"
                +this.getMaterial()+"\t"
                +this.getParentBomId()+ "\t"
                +this.getExpandBomId()+ "\t"
                +this.getBomTreeRootId()+ "\t"
                +this.getBomTreePath()+ "\t"
                +this.getLevel()+ "\t"
                +this.isPart()+ "\t"
                +this.isLeaf()+ "\t"
                +this.getYieldrate()+ "\t"
                +this.getQtynumerator()+ "\t"
                +this.getQtydenominator();
    }

    /**
     * Stored only on the node: it is not part of the row layout and is not copied.
     */
    public boolean isDelete() {
        return isDelete;
    }

    public void setDelete(boolean delete) {
        isDelete = delete;
    }

    public long getParentBomExpandNodeId() {
        return parentBomExpandNodeId;
    }

    public void setParentBomExpandNodeId(long parentBomExpandNodeId) {
        this.parentBomExpandNodeId = parentBomExpandNodeId;
    }

    public String getKeycol() {
        return keycol;
    }

    public void setKeycol(String keycol) {
        this.keycol = keycol;
    }

    /**
     * Not part of the row layout, copyTo or toDebugLog.
     */
    public long getRedundBomId() {
        return redundBomId;
    }

    public void setRedundBomId(long redundBomId) {
        this.redundBomId = redundBomId;
    }
}
