/*
 * Extends an expanded BOM node with the results of a cost calculation: a unit quantity, a list of
 * cost sub-elements, child nodes, an info text and a calculated flag. fromRowX rebuilds a node
 * from a row laid out in BOMExpandNode's column order. toRowX turns one node into one row per
 * sub-element by reusing the base values() array and writing sub-element columns from endIndex
 * onward. copy duplicates the base fields and the sub-elements, but not the child nodes.
 */
package kd.macc.cad.algox.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algox.RowX;

public class CalculationNode extends BOMExpandNode implements Serializable{
    public static final long FINISHED_ID = 999999l;
    private BigDecimal unitQty = BigDecimal.ONE;
    /**
     * Both lists are returned live by their getters, so callers add to them directly, as copy
     * does.
     */
    private List<CalculationNodeSubElement> subElementList = new ArrayList<>();
    private List<CalculationNode> subNodes = new ArrayList<>();
    private String calcInfoText;
    private boolean isCalculated = false;

    public BigDecimal getUnitQty(){
        return unitQty;
    }

    public void setUnitQty(BigDecimal unitQty){
        this.unitQty = unitQty;
    }

    public List<CalculationNodeSubElement> getSubElementList(){
        return subElementList;
    }

    public List<CalculationNode> getSubNodes(){
        return subNodes;
    }

    public boolean isCalculated(){
        return isCalculated;
    }

    public void setCalculated(boolean calculated){
        isCalculated = calculated;
    }

    public String getCalcInfoText(){
        return calcInfoText;
    }

    public void setCalcInfoText(String calcInfoText){
        this.calcInfoText = calcInfoText;
    }

    /**
     * Sub-elements are copied one by one through their own copy(). subNodes, unitQty, calcInfoText
     * and isCalculated are not copied and keep their defaults in the new node.
     */
    @Override
    public CalculationNode copy() {
        CalculationNode node = new CalculationNode();
        copyTo(node);
        for (CalculationNodeSubElement subElement : getSubElementList()) {
            node.getSubElementList().add(subElement.copy());
        }
        return node;
    }

    /**
     * Reads columns with a running index in the BOMExpandNode values() order, splitting them
     * between the node and a new Material. Reading stops after wbs, so keycol is not restored.
     */
    public static CalculationNode fromRowX(RowX rowX, boolean isUseMatVersion) {
        CalculationNode node = new CalculationNode();
        int index = 0;
        node.setNodeId(rowX.getLong(index++));
        node.setPart(rowX.getBoolean(index++));
        node.setBomId(rowX.getLong(index++));
        node.setYieldrate(rowX.getBigDecimal(index++));
        Material material = new Material();
        material.setMaterialId(rowX.getLong(index++));
        material.setMaterialVer(rowX.getLong(index++));
        // The version is still read so that the index advances, then it is forced to 0: a row
        // holding version 7 yields 0 when isUseMatVersion is false.
        if (!isUseMatVersion) {
            material.setMaterialVer(0l);
        }
        material.setMaterialAuxPropId(rowX.getLong(index++));
        material.setConfiguredcode(rowX.getLong(index++));
        material.setTracknumber(rowX.getLong(index++));
        material.setProject(rowX.getLong(index++));
        material.setLot(rowX.getString(index++));
        material.setEnableoutsource(rowX.getBoolean(index++));
        material.setIsuseauxpty(rowX.getBoolean(index++));
        material.setAffectPrice(rowX.getBoolean(index++));
        material.setIsenablematerialversion(rowX.getBoolean(index++));
        node.setUnitId(rowX.getLong(index++));
        node.setQtytype(rowX.getString(index++));
        node.setQtynumerator(rowX.getBigDecimal(index++));
        node.setQtydenominator(rowX.getBigDecimal(index++));
        node.setFixscrap(rowX.getBigDecimal(index++));
        node.setScraprate(rowX.getBigDecimal(index++));
        node.setParentBomId(rowX.getLong(index++));
        node.setExpandBomId(rowX.getLong(index++));
        node.setBomTreeRootId(rowX.getLong(index++));
        node.setBomTreePath(rowX.getString(index++));
        node.setLevel(rowX.getInteger(index++));
        node.setLeaf(rowX.getBoolean(index++));
        node.setNodeType(rowX.getInteger(index++));
        node.setBomSettingID(rowX.getLong(index++));
        material.setPurPrice(rowX.getBoolean(index++));
        material.setMaterialAttr(rowX.getString(index++));

        node.setParentBomExpandNodeId(rowX.getLong(index++));
        node.setStdQty(rowX.getBigDecimal(index++));
        node.setProcessEntryId(rowX.getLong(index++));
        material.setWbs(rowX.getLong(index++));
        node.setMaterial(material);
        return node;
    }

    /**
     * An empty sub-element list gives an empty array.
     */
    public RowX[] toRowX() {
        RowX[] rows = new RowX[getSubElementList().size()];
        int index = 0;
        for (CalculationNodeSubElement subElement : getSubElementList()) {
            // values() is called for each sub-element, so every row gets its own array and later
            // writes do not leak between rows.
            Object[] rowValues = values();
            int i = endIndex;
            rowValues[i++] = subElement.getElement();
            rowValues[i++] = subElement.getSubElement();
            rowValues[i++] = subElement.getQty();
            rowValues[i++] = subElement.getPrice();
            rowValues[i++] = subElement.getCost();
            rowValues[i++] = subElement.getType();
            rowValues[i++] = subElement.getActivityId();
            rowValues[i++] = subElement.getCalcbasis();
            // Without a material, the material id, auxiliary property and version columns are
            // filled with 0.
            if (subElement.getMaterial() != null) {
                rowValues[i++] = subElement.getMaterial().getMaterialId();
                rowValues[i++] = subElement.getMaterial().getMaterialAuxPropId();
                rowValues[i] = subElement.getMaterial().getMaterialVer();
            } else {
                rowValues[i++] = 0l;
                rowValues[i++] = 0l;
                rowValues[i] = 0l;
            }
            rows[index++] = new RowX(rowValues);
        }
        return rows;
    }

    /**
     * Writes one line per sub-element, each prefixed with the base node's debug text; with no
     * sub-elements the result is an empty string.
     */
    @Override
    public String toDebugLog() {
        StringBuilder sb = new StringBuilder();
        String mainStr = super.toDebugLog();
        for (CalculationNodeSubElement subElement : getSubElementList()) {
            sb.append(mainStr)
                    .append("\t").append(subElement.getElement())
                    .append("\t").append(subElement.getSubElement())
                    .append("\t").append(subElement.getQty())
                    .append("\t").append(subElement.getPrice())
                    .append("\t").append(subElement.getCost())
                    .append("\t").append(subElement.getType())
                    .append("\t").append(subElement.getElement())
                    .append("\t").append(subElement.getElement())
                    .append("\t").append(subElement.getElement())
                    .append("\t").append(subElement.getElement());
            // The three material columns are only appended when the sub-element has a material, so
            // lines can differ in column count.
            if (subElement.getMaterial() != null) {
                sb.append("\t").append(subElement.getMaterial().getMaterialId())
                        .append("\t").append(subElement.getMaterial().getMaterialAuxPropId())
                        .append("\t").append(subElement.getMaterial().getMaterialVer());
            }
            sb.append("\n");
        }
        return sb.toString();
    }
}
