/*
 * Holds one BOM component row, with its configured-code fields, as a serializable data holder that
 * has only getters and setters. Numeric ids, quantities and loss values are kept as Long objects
 * and start as null, while the seven Boolean flags start as false. No setter checks its argument,
 * so any value a caller stores, null included, comes back unchanged from the matching getter.
 */
package kd.macc.cad.algox.calc.pojo;

import java.io.Serializable;
import java.util.Date;

public class ConfigBomInfo implements Serializable {

    /**
     * Fixed so that serialized instances stay readable while the field set stays compatible;
     * changing the number makes earlier serialized forms fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 366292460776581579L;

    /**
     * Row id; pid refers to a parent by id only, so any tree of rows is built by callers from
     * these numbers, and no object links are kept here.
     */
    private Long id;
    // 父级BOMID
    private Long pid;
    // 组件物料
    private Long material;
    // 组件物料编码
    private String matNumber;
    // 组件物料名称
    private String matName;
    // 配置编码
    private Long configuredCode;
    // 配置编码编码
    private String configuredCodeNumber;
    // 分配码
    private Long wbs;
    // 计量单位
    private Long unitId;
    // 物料版本
    private Long version;
    // 辅助属性
    private Long auxpty;
    // 是否启用辅助属性
    private Boolean isUseAuxpty = false;
    // 是否影响成本
    private Boolean isAffectPrice = false;
    // 是否启用物料版本
    private Boolean isEnableMaterialVersion = false;
    // 用量类型
    private String qtyType;
    // 用量分子
    private Long qtyNumerator;
    // 用量分母
    private Long qtyDenominator;
    // 固定损耗
    private Long fixScrap;
    // 变动损耗率
    private Long scrapRate;
    // 生效日期
    private Date validDate;
    // 失效日期
    private Date invalidDate;
    // 基本用量
    private Long qty;
    // 是否委外
    private Boolean isOutSource = false;
    // 是否采购
    private Boolean isPurPrice = false;
    // 是否生产
    private Boolean isProduce = false;
    // 是否虚拟
    private Boolean isVirtual = false;
    // 变动标识
    private String keycol;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getPid() {
        return pid;
    }

    public void setPid(Long pid) {
        this.pid = pid;
    }

    public Long getMaterial() {
        return material;
    }

    public void setMaterial(Long material) {
        this.material = material;
    }

    public String getMatNumber() {
        return matNumber;
    }

    public void setMatNumber(String matNumber) {
        this.matNumber = matNumber;
    }

    public String getMatName() {
        return matName;
    }

    public void setMatName(String matName) {
        this.matName = matName;
    }

    /**
     * configuredCode and configuredCodeNumber are separate fields; setting one never updates the
     * other, so callers that need both must set both.
     */
    public Long getConfiguredCode() {
        return configuredCode;
    }

    public void setConfiguredCode(Long configuredCode) {
        this.configuredCode = configuredCode;
    }

    public Long getUnitId() {
        return unitId;
    }

    public void setUnitId(Long unitId) {
        this.unitId = unitId;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public Long getAuxpty() {
        return auxpty;
    }

    public void setAuxpty(Long auxpty) {
        this.auxpty = auxpty;
    }

    /**
     * Returns the boxed flag; it is false by default but becomes null if null is set, and unboxing
     * null in a condition throws NullPointerException, as for every Boolean flag here.
     */
    public Boolean isUseAuxpty() {
        return isUseAuxpty;
    }

    public void setUseAuxpty(Boolean useAuxpty) {
        isUseAuxpty = useAuxpty;
    }

    public Boolean isAffectPrice() {
        return isAffectPrice;
    }

    public void setAffectPrice(Boolean affectPrice) {
        isAffectPrice = affectPrice;
    }

    public Boolean isEnableMaterialVersion() {
        return isEnableMaterialVersion;
    }

    public void setEnableMaterialVersion(Boolean enableMaterialVersion) {
        isEnableMaterialVersion = enableMaterialVersion;
    }

    public String getQtyType() {
        return qtyType;
    }

    public void setQtyType(String qtyType) {
        this.qtyType = qtyType;
    }

    /**
     * Numerator and denominator are kept as separate Longs with no check; a zero or null
     * denominator is stored as given and only matters to code that divides by it.
     */
    public Long getQtyNumerator() {
        return qtyNumerator;
    }

    public void setQtyNumerator(Long qtyNumerator) {
        this.qtyNumerator = qtyNumerator;
    }

    public Long getQtyDenominator() {
        return qtyDenominator;
    }

    public void setQtyDenominator(Long qtyDenominator) {
        this.qtyDenominator = qtyDenominator;
    }

    public Long getFixScrap() {
        return fixScrap;
    }

    public void setFixScrap(Long fixScrap) {
        this.fixScrap = fixScrap;
    }

    public Long getScrapRate() {
        return scrapRate;
    }

    public void setScrapRate(Long scrapRate) {
        this.scrapRate = scrapRate;
    }

    /**
     * Returns the same Date object that was set, not a copy, so changing it through one reference
     * changes it for every holder; invalidDate behaves the same way.
     */
    public Date getValidDate() {
        return validDate;
    }

    public void setValidDate(Date validDate) {
        this.validDate = validDate;
    }

    public Date getInvalidDate() {
        return invalidDate;
    }

    public void setInvalidDate(Date invalidDate) {
        this.invalidDate = invalidDate;
    }

    public Long getQty() {
        return qty;
    }

    public void setQty(Long qty) {
        this.qty = qty;
    }

    public Boolean isOutSource() {
        return isOutSource;
    }

    public void setOutSource(Boolean outSource) {
        isOutSource = outSource;
    }

    public Boolean isPurPrice() {
        return isPurPrice;
    }

    public void setPurPrice(Boolean purPrice) {
        isPurPrice = purPrice;
    }

    public Boolean isProduce() {
        return isProduce;
    }

    public void setProduce(Boolean produce) {
        isProduce = produce;
    }

    public Boolean isVirtual() {
        return isVirtual;
    }

    public void setVirtual(Boolean virtual) {
        isVirtual = virtual;
    }

    public String getConfiguredCodeNumber() {
        return configuredCodeNumber;
    }

    public void setConfiguredCodeNumber(String configuredCodeNumber) {
        this.configuredCodeNumber = configuredCodeNumber;
    }

    /**
     * Null until set, since the field has no initial value.
     */
    public String getKeycol() {
        return keycol;
    }

    public void setKeycol(String keycol) {
        this.keycol = keycol;
    }

    /**
     * A plain Long like the other ids here, null until a caller sets it.
     */
    public Long getWbs() {
        return wbs;
    }

    public void setWbs(Long wbs) {
        this.wbs = wbs;
    }
}
