/*
 * Carries one cost BOM row for calculation: its parent link, material identity, quantity ratio,
 * loss values, validity dates and flags. Unlike a plain bean, most fields start with non-null
 * values: ids at 0, ratios at zero or one, and a single-space lot. Six id setters ignore null, so
 * those ids never become null after construction. copy builds a separate row object by passing
 * every field through the setters, so a caller can change the copy without touching the original,
 * except for the shared Date objects.
 */
package kd.macc.cad.algox.calc.pojo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class CostBOMDyo implements Serializable {
    private static final long serialVersionUID = 6179003215520220908L;

    // 主键
    private Long id = 0l;
    // 编码
    private String number = null;
    // 名称
    private String name = null;
    // 父级BOMID
    private Long parentId = 0l;
    // BOM版本
    private Long bomSettingId = 0l;
    // 基础产出率
    private BigDecimal yieldRate = BigDecimal.ZERO;

    // 组件物料ID
    private Long material = 0l;
    // 物料版本
    private Long matVersion = 0l;
    // 物料辅助属性
    private Long matAuxpty = 0l;
    // 基本单位
    private Long baseUnit = 0l;
    // 是否考虑有效期
    private Boolean considerValidPeriod = false;
    // 是否生产
    private Boolean enableProduct = true;
    // 是否委外
    private Boolean outSource = false;
    // 是否启用辅助属性
    private Boolean useAuxpty = false;
    // 是否影响成本
    private Boolean affectPrice = false;
    // 是否启用物料版本
    private Boolean enableMatversion = false;
    // 物料属性
    private String materialAttr;
    // 项目ID
    private long project = 0;
    // 项目批号ID
    private long tracknumber = 0;
    // 配置编码
    private long configuredcode = 0;
    // 批次
    private String lot = " ";
    // 分配码
    private long wbs = 0;
    // 变动标识
    private String keycol = "";
    // 用量类型
    private String qtyType;
    // 用量分子
    private BigDecimal qtyNumerator = BigDecimal.ZERO;
    // 用量分母,不允许为0,设置为1
    private BigDecimal qtyDenominator = BigDecimal.ONE;
    // 标准用量
    private BigDecimal stdQty = BigDecimal.ONE;
    // 固定废品损耗
    private BigDecimal fixScrap = BigDecimal.ZERO;
    // 变动废品损耗率
    private BigDecimal scrapRate = BigDecimal.ZERO;
    // 跳层
    private Boolean jumpLevel = false;
    // 生效日期
    private Date validDate;
    // 失效日期
    private Date invalidDate;
    // 冗余取出后的bomId
    private long redundBomId = 0;
    // 工序对应下层投料工序EntryId
    private long processEntryId = 0;

    public Long getId() {
        return id;
    }

    /**
     * Unlike the parent, version and material setters below, this one stores null as given, so
     * getId can return null after setId(null).
     */
    public void setId(Long id) {
        this.id = id;
    }

    public Long getParentId() {
        return parentId;
    }

    /**
     * Null is ignored rather than stored: setParentId(5L) then setParentId(null) leaves
     * getParentId at 5, and a fresh row keeps 0; bomSettingId, material, matVersion, matAuxpty and
     * baseUnit follow the same rule.
     */
    public void setParentId(Long parentId) {
        if (parentId != null) {
            this.parentId = parentId;
        }
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getBomSettingId() {
        return bomSettingId;
    }

    public void setBomSettingId(Long bomSettingId) {
        if (bomSettingId!=null) {
            this.bomSettingId = bomSettingId;
        }
    }

    public BigDecimal getYieldRate() {
        return yieldRate;
    }

    /**
     * Stores null as given; the field starts at BigDecimal.ZERO, so getYieldRate returns zero for
     * a row that never had it set.
     */
    public void setYieldRate(BigDecimal yieldRate) {
        this.yieldRate = yieldRate;
    }

    public Long getMaterial() {
        return material;
    }

    public void setMaterial(Long material) {
        if (material != null) {
            this.material = material;
        }
    }

    public Long getMatVersion() {
        return matVersion;
    }

    public void setMatVersion(Long matVersion) {
        if (matVersion != null) {
            this.matVersion = matVersion;
        }
    }

    public Long getMatAuxpty() {
        return matAuxpty;
    }

    public void setMatAuxpty(Long matAuxpty) {
        if (matAuxpty != null) {
            this.matAuxpty = matAuxpty;
        }
    }

    public Long getBaseUnit() {
        return baseUnit;
    }

    public void setBaseUnit(Long baseUnit) {
        if (baseUnit != null) {
            this.baseUnit = baseUnit;
        }
    }

    public Boolean isConsiderValidPeriod() {
        return considerValidPeriod;
    }

    public void setConsiderValidPeriod(Boolean considerValidPeriod) {
        this.considerValidPeriod = considerValidPeriod;
    }

    /**
     * enableProduct is the only flag here that starts as true; every other Boolean flag starts as
     * false, and all flag setters store null as given.
     */
    public Boolean isEnableProduct() {
        return enableProduct;
    }

    public void setEnableProduct(Boolean enableProduct) {
        this.enableProduct = enableProduct;
    }

    public Boolean isOutSource() {
        return outSource;
    }

    public void setOutSource(Boolean outSource) {
        this.outSource = outSource;
    }

    public Boolean isUseAuxpty() {
        return useAuxpty;
    }

    public void setUseAuxpty(Boolean useAuxpty) {
        this.useAuxpty = useAuxpty;
    }

    public Boolean isAffectPrice() {
        return affectPrice;
    }

    public void setAffectPrice(Boolean affectPrice) {
        this.affectPrice = affectPrice;
    }

    public Boolean isEnableMatversion() {
        return enableMatversion;
    }

    public void setEnableMatversion(Boolean enableMatversion) {
        this.enableMatversion = enableMatversion;
    }

    public String getQtyType() {
        return qtyType;
    }

    public void setQtyType(String qtyType) {
        this.qtyType = qtyType;
    }

    public BigDecimal getQtyNumerator() {
        return qtyNumerator;
    }

    public void setQtyNumerator(BigDecimal qtyNumerator) {
        this.qtyNumerator = qtyNumerator;
    }

    public BigDecimal getQtyDenominator() {
        return qtyDenominator;
    }

    /**
     * The field starts at one, so a fresh row gives a ratio of numerator over one, for example 0
     * over 1; this setter does not reject zero or null, so keeping the denominator usable for
     * division is left to callers.
     */
    public void setQtyDenominator(BigDecimal qtyDenominator) {
        this.qtyDenominator = qtyDenominator;
    }

    public BigDecimal getFixScrap() {
        return fixScrap;
    }

    public void setFixScrap(BigDecimal fixScrap) {
        this.fixScrap = fixScrap;
    }

    public BigDecimal getScrapRate() {
        return scrapRate;
    }

    public void setScrapRate(BigDecimal scrapRate) {
        this.scrapRate = scrapRate;
    }

    public Boolean isJumpLevel() {
        return jumpLevel;
    }

    public void setJumpLevel(Boolean jumpLevel) {
        this.jumpLevel = jumpLevel;
    }

    public Date getValidDate() {
        return validDate;
    }

    /**
     * Stores the caller's Date object itself; considerValidPeriod is a separate flag, and this
     * setter does not change it.
     */
    public void setValidDate(Date validDate) {
        this.validDate = validDate;
    }

    public Date getInvalidDate() {
        return invalidDate;
    }

    public void setInvalidDate(Date invalidDate) {
        this.invalidDate = invalidDate;
    }

    public long getProject() {
        return project;
    }

    /**
     * project, tracknumber, configuredcode, wbs, redundBomId and processEntryId are primitive
     * long, so they start at 0 and cannot hold null; passing a null Long here unboxes it and
     * throws NullPointerException before the call runs.
     */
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

    /**
     * Returns a single space rather than null until set; setLot accepts null and replaces it.
     */
    public String getLot() {
        return lot;
    }

    public void setLot(String lot) {
        this.lot = lot;
    }

    public long getWbs() {
        return wbs;
    }

    public void setWbs(long wbs) {
        this.wbs = wbs;
    }

    public String getKeycol() {
        return keycol;
    }

    public void setKeycol(String keycol) {
        this.keycol = keycol;
    }

    public String getMaterialAttr() {
        return materialAttr;
    }

    public void setMaterialAttr(String materialAttr) {
        this.materialAttr = materialAttr;
    }

    public BigDecimal getStdQty() {
        return stdQty;
    }

    public void setStdQty(BigDecimal stdQty) {
        this.stdQty = stdQty;
    }

    public long getRedundBomId() {
        return redundBomId;
    }

    public void setRedundBomId(long redundBomId) {
        this.redundBomId = redundBomId;
    }

    public long getProcessEntryId() {
        return processEntryId;
    }

    public void setProcessEntryId(long processEntryId) {
        this.processEntryId = processEntryId;
    }

    /**
     * Copies all 34 fields through the setters into a new row. BigDecimal values are immutable, so
     * sharing them is harmless, but validDate and invalidDate are the same Date objects in both
     * rows. Because the guarded setters ignore null and the source's guarded ids are never null,
     * the copy matches the source field for field. A field added to this class must also be added
     * here, or copies will carry its default.
     */
    public CostBOMDyo copy(){
        CostBOMDyo copy = new CostBOMDyo();

        // setId is not null-guarded, so a null id is carried over unchanged.
        copy.setId(this.getId());
        copy.setProject(this.getProject());
        copy.setLot(this.getLot());
        copy.setTracknumber(this.getTracknumber());
        copy.setBomSettingId(this.getBomSettingId());
        copy.setKeycol(this.getKeycol());
        copy.setParentId(this.getParentId());
        copy.setConfiguredcode(this.getConfiguredcode());
        copy.setQtyNumerator(this.getQtyNumerator());
        copy.setScrapRate(this.getScrapRate());
        copy.setFixScrap(this.getFixScrap());
        copy.setQtyDenominator(this.getQtyDenominator());
        copy.setQtyType(this.getQtyType());
        copy.setBaseUnit(this.getBaseUnit());
        copy.setYieldRate(this.getYieldRate());
        copy.setConsiderValidPeriod(this.isConsiderValidPeriod());
        copy.setMatVersion(this.getMatVersion());
        copy.setMatAuxpty(this.getMatAuxpty());
        copy.setAffectPrice(this.isAffectPrice());
        copy.setUseAuxpty(this.isUseAuxpty());
        copy.setEnableMatversion(this.isEnableMatversion());
        copy.setOutSource(this.isOutSource());
        copy.setEnableProduct(this.isEnableProduct());
        copy.setMaterial(this.getMaterial());
        copy.setMaterialAttr(this.getMaterialAttr());
        copy.setInvalidDate(this.getInvalidDate());
        copy.setJumpLevel(this.isJumpLevel());
        copy.setName(this.getName());
        copy.setNumber(this.getNumber());
        copy.setValidDate(this.getValidDate());
        copy.setStdQty(this.getStdQty());
        copy.setRedundBomId(this.getRedundBomId());
        copy.setProcessEntryId(this.getProcessEntryId());
        copy.setWbs(this.getWbs());
        return copy;
    }
}
