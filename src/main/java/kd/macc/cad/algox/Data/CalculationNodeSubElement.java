/*
 * Holds one cost line of a calculation node: the resource, the material, the process step and the
 * cost element and sub-element it belongs to, with quantity, price, cost and a defect rate.
 * Callers fill it through setters and can clone it with copy(). equals() and hashCode() treat two
 * lines as the same when their resource, element, activity, type, operation and process fields
 * match and their materials share a key column. Values such as qty, price and cost are only stored
 * here, never derived. Implementing Serializable lets instances be passed between processing steps
 * as ordinary serialized objects.
 */
package kd.macc.cad.algox.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;

/**
 * Mutable bean. Every field starts at a non-null default except resourceType and operationDesc,
 * which start as null.
 */
public class CalculationNodeSubElement implements Serializable {
    private static final long serialVersionUID = 1L;

    public CalculationNodeSubElement() {
    }
    /**
     * Compared by value in equals and part of hashCode, so changing it after the object is in a
     * hash set or map key will strand the entry.
     */
    private long resourceId=0; //资源标识
    /**
     * In equals only its key column counts, not the Material object's identity, so two lines
     * pointing at separate Material instances with the same key column still match.
     */
    private Material material = null;
    /**
     * 项目
     */
    private long project=0;
    /**
     * 跟踪号
     */
    private long tracknumber=0;
    /**
     * 配置代码
     */
    private long configuredcode=0;
    /**
     * 批号
     */
    private String lot=" ";

    /**
     * 计算维度
     */
    private long calcdimension=0;
    private long element = 0;
    private long subElement = 0;
    /**
     * A new line starts with qty 0, price 1 and cost 0, so unless a caller sets cost, a fresh line
     * carries no cost whatever the price.
     */
    private BigDecimal qty = BigDecimal.ZERO;
    private BigDecimal price = BigDecimal.ONE;
    private BigDecimal cost = BigDecimal.ZERO;
    private long activityId=0; //业务主键
    //计算资源类型
    private String resourceType;
    private Long resWorkCenterId=0L;//资源工作中心
    private Long resMaterialId=0L;//辅料资料标识
    private Long resMaterialAuxptyId=0L;//辅助属性标识
    private Long operationId=0L;
    private String operationDesc;//工序描述
    private String processSeq=" ";//工序号
    private String operationNo=" ";
    /**
     * 成本对象工序表工艺路线分录id
     */
    private Long processEntryId=0L;
    /**
     * 工序维度.表单成本对象工序工作中心id
     */
    private Long workStationId=0L;
    /**
     * Defaults to the empty string rather than null because equals rejects a null calcbasis
     * outright.
     */
    private String calcbasis = "";
    /**
     * 加工阶段
     */
    private String processStage=" ";
    /**
     * 不良率
     */
    private BigDecimal qtyRate = BigDecimal.ZERO;
    /**
     * 合计级明细项(项层数据)
     */
    public static final int SUM_DATA =1;

    /**
     * 本层明细项
     */
    public static final int THE_LEVEL_DATA =2;
    /**
     * 成本要素明细
     */
    public static final int SUBELEMENT_DATA_SUM =3;
    /**
     * 构成项合计(构成项排重数据)
     */
    public static final int SUB_DATA_SUM=4;
    /**
     * Holds one of the four level constants above (1 to 4) and defaults to 2, the current-level
     * detail. Nothing here checks that a value passed to setType is one of them.
     */
    private int type=THE_LEVEL_DATA;

    public Material getMaterial() {
        return material;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    public long getElement() {
        return element;
    }

    public void setElement(long element) {
        this.element = element;
    }

    public long getSubElement() {
        return subElement;
    }

    public void setSubElement(long subElement) {
        this.subElement = subElement;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getCost() {
        return cost;
    }

    public void setCost(BigDecimal cost) {
        this.cost = cost;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getActivityId() {
        return activityId;
    }

    public void setActivityId(long activityId) {
        this.activityId = activityId;
    }

    public String getCalcbasis() {
        return calcbasis;
    }

    public void setCalcbasis(String calcbasis) {
        this.calcbasis = calcbasis;
    }

    public long getProject() {
        return project;
    }

    public void setProject(long project) {
        this.project = project;
    }

    public long getTracknumber() {
        return tracknumber;
    }

    public void setTracknumber(long tracknumber) {
        this.tracknumber = tracknumber;
    }

    public long getConfiguredcode() {
        return configuredcode;
    }

    public void setConfiguredcode(long configuredcode) {
        this.configuredcode = configuredcode;
    }

    public String getLot () {
        return lot;
	}

    public void setLot(String lot) {
        this.lot = lot;
    }

    public Long getResWorkCenterId() {
        return resWorkCenterId;
    }

    public void setResWorkCenterId(Long resWorkCenterId) {
        this.resWorkCenterId = resWorkCenterId;
    }

    public Long getResMaterialId() {
        return resMaterialId;
    }

    public void setResMaterialId(Long resMaterialId) {
        this.resMaterialId = resMaterialId;
    }

    public Long getResMaterialAuxptyId() {
        return resMaterialAuxptyId;
    }

    public void setResMaterialAuxptyId(Long resMaterialAuxptyId) {
        this.resMaterialAuxptyId = resMaterialAuxptyId;
    }

    public Long getProcessEntryId() {
        return processEntryId;
    }

    public void setProcessEntryId(Long processEntryId) {
        this.processEntryId = processEntryId;
    }

    public Long getWorkStationId() {
        return workStationId;
    }

    public void setWorkStationId(Long workStationId) {
        this.workStationId = workStationId;
    }

    /**
     * Builds a new line field by field through the setters, covering all twenty-seven instance
     * fields including type and qtyRate. Primitives and immutable values such as BigDecimal, Long
     * and String are safe to share, so the result can be edited without touching this one, except
     * for the material.
     */
    public CalculationNodeSubElement copy(){
        CalculationNodeSubElement subElement=new CalculationNodeSubElement();
        subElement.setResourceId(this.getResourceId());
        // Only the reference is copied, so the clone and the source point at the same Material,
        // and changes to it show through both lines.
        subElement.setMaterial(this.getMaterial());
        subElement.setProject(this.getProject());
        subElement.setTracknumber(this.getTracknumber());
        subElement.setConfiguredcode(this.getConfiguredcode());
        subElement.setLot(this.getLot());
        subElement.setCalcdimension(this.getCalcdimension());
        subElement.setElement(this.getElement());
        subElement.setSubElement(this.getSubElement());
        subElement.setQty(this.getQty());
        subElement.setPrice(this.getPrice());
        subElement.setCost(this.getCost());
        subElement.setType(this.getType());
        subElement.setActivityId(this.getActivityId());
        subElement.setCalcbasis(this.getCalcbasis());
        subElement.setOperationId(this.getOperationId());
        subElement.setOperationDesc(this.getOperationDesc());
        subElement.setResourceType(this.getResourceType());
        subElement.setResWorkCenterId(this.getResWorkCenterId());
        subElement.setResMaterialId(this.getResMaterialId());
        subElement.setResMaterialAuxptyId(this.getResMaterialAuxptyId());
        subElement.setProcessStage(this.getProcessStage());
        subElement.setProcessSeq(this.getProcessSeq());
        subElement.setOperationNo(this.getOperationNo());
        subElement.setProcessEntryId(this.getProcessEntryId());
        subElement.setWorkStationId(this.getWorkStationId());
        subElement.setQtyRate(this.getQtyRate());
        return subElement;
    }

    public Long getOperationId() {
        return operationId;
    }

    public void setOperationId(Long operationId) {
        this.operationId = operationId;
    }

    public long getCalcdimension() {
        return calcdimension;
    }

    public void setCalcdimension(long calcdimension) {
        this.calcdimension = calcdimension;
    }


    public long getResourceId() {
        return resourceId;
    }

    public void setResourceId(long resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public String getOperationDesc() {
        return operationDesc;
    }

    public void setOperationDesc(String operationDesc) {
        this.operationDesc = operationDesc;
    }

    public BigDecimal getQtyRate() {
        return qtyRate;
    }

    public void setQtyRate(BigDecimal qtyRate) {
        this.qtyRate = qtyRate;
    }

    @Override
    public boolean equals(Object o) {
        // The identity check comes first, so an instance always equals itself even when its
        // material is null, which the later checks would otherwise reject.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CalculationNodeSubElement that = (CalculationNodeSubElement) o;

        if (resourceId != that.resourceId) return false;
        if (element != that.element) return false;
        if (subElement != that.subElement) return false;
        // operationId, resWorkCenterId, processEntryId and workStationId are compared by calling
        // equals on this object's Long, so they are expected to be non-null; the defaults of 0L
        // meet that.
        if(!operationId.equals(that.getOperationId())) return false;
        if(!resWorkCenterId.equals(that.resWorkCenterId)) return false;
        if (activityId != that.activityId) return false;
        if (type != that.type) return false;
        // If either side has no material the lines are unequal. Otherwise the key columns are
        // compared, which may make each Material build its key on this call.
        if (material == null || that.material == null || !material.getKeycol().equals(that.material.getKeycol())) return false;
        // These string checks are not symmetric for null: a null on this side gives false, and a
        // null on the other side also gives false through String.equals.
        if (calcbasis == null || !calcbasis.equals(that.calcbasis)) return false;
        if (processSeq == null || !processSeq.equals(that.processSeq)) return false;
        if (operationNo == null || !operationNo.equals(that.operationNo)) return false;
        if (processStage == null || !processStage.equals(that.processStage)) return false;
        if (!processEntryId.equals(that.getProcessEntryId())) return false;
        if (!workStationId.equals(that.getWorkStationId())) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes a subset of the fields that equals compares, so equal lines always get equal
        // hashes. Lines that differ only in material, calcbasis, operationNo, processStage, work
        // centre or work station fall into the same bucket and are separated by equals.
        return Objects.hash(resourceId, element, subElement, operationId, activityId, type, processSeq);
    }

    public String getProcessSeq() {
        return processSeq;
    }

    public void setProcessSeq(String processSeq) {
        this.processSeq = processSeq;
    }

    public String getOperationNo() {
        return operationNo;
    }

    public void setOperationNo(String operationNo) {
        this.operationNo = operationNo;
    }

    public String getProcessStage() {
        return processStage;
    }

    public void setProcessStage(String processStage) {
        this.processStage = processStage;
    }

}
