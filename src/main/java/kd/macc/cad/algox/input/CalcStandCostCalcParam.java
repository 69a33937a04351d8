/*
 * Carries the settings and lookup tables of a roll-up calculation as plain properties with no
 * logic of its own. Every collection starts empty, so its getter returns non-null unless a setter
 * stored null. Getters return the live collection and setters keep the caller's reference, so all
 * holders share and change the same instances. No field is transient, so serializing the object
 * writes every property, including the logger, the params values and all nested maps.
 */
package kd.macc.cad.algox.input;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.macc.cad.algox.BizLogger;

/**
 * 卷算计算阶段的参数：StandCostCalculateService.buildCalcParam 从 StandCostCalcParam 复制而来，
 * 交给 AlgoX 函数（StandCostCalculationFunction、NewFinishFunction 等）使用，所以可序列化。
 */
public class CalcStandCostCalcParam implements Serializable {

    /**
     * A fixed UID keeps a stream written by one build readable by another as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Boxed ids and strings start as null until a setter runs; the primitive flags start as false
     * and the ints as 0.
     */
    private String appNum;
    private boolean autoReplaceRecord;
    /**
     * Held by reference and, not being transient, serialized with the object.
     */
    private BizLogger bizLogger;
    /**
     * Set-typed fields drop duplicate values, while List-typed ones such as checkSuccessProducts
     * and keycols keep order and duplicates.
     */
    private Set<Long> bomIdSet = new HashSet<>();
    private Long bomRuleSetting;
    private boolean calcCurLevel;
    /**
     * Date is mutable and the getter hands out this same instance, so changing it changes the
     * parameter.
     */
    private Date calcDate;
    private List<String> checkSuccessProducts = new ArrayList<>();
    private Long checkTaskId;
    private List<String> coByProductWithBom = new ArrayList<>();
    private Long costTypeId;
    private Set<String> customSuppliedMaterials = new HashSet<>();
    private boolean debug;
    private Set<String> defaultConfigKeycols = new HashSet<>();
    private boolean executByProductsStdCostChecker;
    private Long hsCostTypeId;
    private boolean itemBySubElement;
    private List<String> keycols = new ArrayList<>();
    private boolean lastBatchCalculate;
    /**
     * These three nested maps share one shape, an outer String key to an inner
     * String-to-BigDecimal map; the inner maps are shared too, so writing at either level changes
     * this object.
     */
    private Map<String, Map<String, BigDecimal>> mainAndCoByProductWithBomMap = new HashMap<>();
    private Map<String, Map<String, BigDecimal>> mainAndCoByProductWithOutBomMap = new HashMap<>();
    private Map<String, Map<String, BigDecimal>> mainAndCoByProductWithPurPriceMap = new HashMap<>();
    private Map<String, BigDecimal> mainProductMap = new HashMap<>();
    /**
     * A key absent from the map yields null from get, not an empty set, so readers must check
     * before iterating.
     */
    private Map<String, Set<Long>> matConfigCodeTrackNumMap = new HashMap<>();
    /**
     * Only a getter is declared for this map and the next one, so they are filled in place and no
     * code in this class reassigns them after construction.
     */
    private Map<String, Long> materialPriceIdMap = new HashMap<>();
    private Map<String, Long> materialPriceRuleMap = new HashMap<>();
    private Map<String, Set<String>> materialProcessInfoMap = new HashMap<>();
    private List<Long> outPriceObjIds = new ArrayList<>();
    /**
     * Values in this map are serialized with the object, so each stored value has to be
     * Serializable or writing the object fails with NotSerializableException.
     */
    private Map<String, Object> params = new HashMap<>();
    private int priceprecision;
    private Long priceRuleScheme;
    private List<Long> pruPriceObjIds = new ArrayList<>();
    private Map<String, Long> purMatCostInfoMap = new HashMap<>();
    private int recordCount;
    private String recordName;
    /**
     * Keyed by Long: a lookup with an int or Integer key autoboxes to Integer and finds nothing,
     * so callers must pass long values.
     */
    private Map<Long, Map<String, Long>> resourcePriceIdMap = new HashMap<>();
    private Map<Long, Map<String, Long>> resourcePriceRuleMap = new HashMap<>();
    private boolean saveRecord;
    /**
     * Unlike the flags, this Integer has no default and stays null until set; unboxing
     * getScopetype() into an int before then throws NullPointerException.
     */
    private Integer scopetype;
    private boolean startBomRuleCalc;
    private boolean startRouteRuleCalc;
    private boolean stdCalcByRoute;
    private Long taskId;
    private boolean trackCalc;
    private boolean useMatVersion;
    /**
     * Membership checks use String equality, so keys must be built the same way when added and
     * when tested.
     */
    private Set<String> virtualMaterials = new HashSet<>();

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public boolean isAutoReplaceRecord() {
        return autoReplaceRecord;
    }

    public void setAutoReplaceRecord(boolean autoReplaceRecord) {
        this.autoReplaceRecord = autoReplaceRecord;
    }

    public BizLogger getBizLogger() {
        return bizLogger;
    }

    public void setBizLogger(BizLogger bizLogger) {
        this.bizLogger = bizLogger;
    }

    public Set<Long> getBomIdSet() {
        return bomIdSet;
    }

    /**
     * Passing null here makes the getter return null, since no getter in this class replaces a
     * null collection.
     */
    public void setBomIdSet(Set<Long> bomIdSet) {
        this.bomIdSet = bomIdSet;
    }

    public Long getBomRuleSetting() {
        return bomRuleSetting;
    }

    public void setBomRuleSetting(Long bomRuleSetting) {
        this.bomRuleSetting = bomRuleSetting;
    }

    public boolean isCalcCurLevel() {
        return calcCurLevel;
    }

    public void setCalcCurLevel(boolean calcCurLevel) {
        this.calcCurLevel = calcCurLevel;
    }

    public Date getCalcDate() {
        return calcDate;
    }

    /**
     * Stores the caller's Date object, not a copy, so later changes by the caller show through
     * getCalcDate.
     */
    public void setCalcDate(Date calcDate) {
        this.calcDate = calcDate;
    }

    public List<String> getCheckSuccessProducts() {
        return checkSuccessProducts;
    }

    public void setCheckSuccessProducts(List<String> checkSuccessProducts) {
        this.checkSuccessProducts = checkSuccessProducts;
    }

    public Long getCheckTaskId() {
        return checkTaskId;
    }

    public void setCheckTaskId(Long checkTaskId) {
        this.checkTaskId = checkTaskId;
    }

    public List<String> getCoByProductWithBom() {
        return coByProductWithBom;
    }

    public void setCoByProductWithBom(List<String> coByProductWithBom) {
        this.coByProductWithBom = coByProductWithBom;
    }

    /**
     * Boxed, so null means not set; two Long ids compared with == compare references outside the
     * small cached range, so equals is needed.
     */
    public Long getCostTypeId() {
        return costTypeId;
    }

    public void setCostTypeId(Long costTypeId) {
        this.costTypeId = costTypeId;
    }

    public Set<String> getCustomSuppliedMaterials() {
        return customSuppliedMaterials;
    }

    public void setCustomSuppliedMaterials(Set<String> customSuppliedMaterials) {
        this.customSuppliedMaterials = customSuppliedMaterials;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public Set<String> getDefaultConfigKeycols() {
        return defaultConfigKeycols;
    }

    public void setDefaultConfigKeycols(Set<String> defaultConfigKeycols) {
        this.defaultConfigKeycols = defaultConfigKeycols;
    }

    public boolean isExecutByProductsStdCostChecker() {
        return executByProductsStdCostChecker;
    }

    public void setExecutByProductsStdCostChecker(boolean executByProductsStdCostChecker) {
        this.executByProductsStdCostChecker = executByProductsStdCostChecker;
    }

    public Long getHsCostTypeId() {
        return hsCostTypeId;
    }

    public void setHsCostTypeId(Long hsCostTypeId) {
        this.hsCostTypeId = hsCostTypeId;
    }

    public boolean isItemBySubElement() {
        return itemBySubElement;
    }

    public void setItemBySubElement(boolean itemBySubElement) {
        this.itemBySubElement = itemBySubElement;
    }

    public List<String> getKeycols() {
        return keycols;
    }

    /**
     * Replacing the list leaves any earlier reference held by other code pointing at the old list,
     * which no longer feeds this object.
     */
    public void setKeycols(List<String> keycols) {
        this.keycols = keycols;
    }

    public boolean isLastBatchCalculate() {
        return lastBatchCalculate;
    }

    public void setLastBatchCalculate(boolean lastBatchCalculate) {
        this.lastBatchCalculate = lastBatchCalculate;
    }

    public Map<String, Map<String, BigDecimal>> getMainAndCoByProductWithBomMap() {
        return mainAndCoByProductWithBomMap;
    }

    /**
     * The map passed in becomes the outer map as is; its inner maps are not copied either.
     */
    public void setMainAndCoByProductWithBomMap(Map<String, Map<String, BigDecimal>> mainAndCoByProductWithBomMap) {
        this.mainAndCoByProductWithBomMap = mainAndCoByProductWithBomMap;
    }

    public Map<String, Map<String, BigDecimal>> getMainAndCoByProductWithOutBomMap() {
        return mainAndCoByProductWithOutBomMap;
    }

    public void setMainAndCoByProductWithOutBomMap(Map<String, Map<String, BigDecimal>> mainAndCoByProductWithOutBomMap) {
        this.mainAndCoByProductWithOutBomMap = mainAndCoByProductWithOutBomMap;
    }

    public Map<String, Map<String, BigDecimal>> getMainAndCoByProductWithPurPriceMap() {
        return mainAndCoByProductWithPurPriceMap;
    }

    public void setMainAndCoByProductWithPurPriceMap(Map<String, Map<String, BigDecimal>> mainAndCoByProductWithPurPriceMap) {
        this.mainAndCoByProductWithPurPriceMap = mainAndCoByProductWithPurPriceMap;
    }

    public Map<String, BigDecimal> getMainProductMap() {
        return mainProductMap;
    }

    public void setMainProductMap(Map<String, BigDecimal> mainProductMap) {
        this.mainProductMap = mainProductMap;
    }

    public Map<String, Set<Long>> getMatConfigCodeTrackNumMap() {
        return matConfigCodeTrackNumMap;
    }

    public void setMatConfigCodeTrackNumMap(Map<String, Set<Long>> matConfigCodeTrackNumMap) {
        this.matConfigCodeTrackNumMap = matConfigCodeTrackNumMap;
    }

    public Map<String, Long> getMaterialPriceIdMap() {
        return materialPriceIdMap;
    }

    public Map<String, Long> getMaterialPriceRuleMap() {
        return materialPriceRuleMap;
    }

    public Map<String, Set<String>> getMaterialProcessInfoMap() {
        return materialProcessInfoMap;
    }

    public void setMaterialProcessInfoMap(Map<String, Set<String>> materialProcessInfoMap) {
        this.materialProcessInfoMap = materialProcessInfoMap;
    }

    /**
     * Ids are boxed Longs kept in insertion order; contains on this list is a linear scan.
     */
    public List<Long> getOutPriceObjIds() {
        return outPriceObjIds;
    }

    public void setOutPriceObjIds(List<Long> outPriceObjIds) {
        this.outPriceObjIds = outPriceObjIds;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * Replacing params drops every entry of the old map from this object at once.
     */
    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public int getPriceprecision() {
        return priceprecision;
    }

    /**
     * Any int is accepted; no range check is made, so a negative value is stored as given.
     */
    public void setPriceprecision(int priceprecision) {
        this.priceprecision = priceprecision;
    }

    public Long getPriceRuleScheme() {
        return priceRuleScheme;
    }

    public void setPriceRuleScheme(Long priceRuleScheme) {
        this.priceRuleScheme = priceRuleScheme;
    }

    public List<Long> getPruPriceObjIds() {
        return pruPriceObjIds;
    }

    public void setPruPriceObjIds(List<Long> pruPriceObjIds) {
        this.pruPriceObjIds = pruPriceObjIds;
    }

    public Map<String, Long> getPurMatCostInfoMap() {
        return purMatCostInfoMap;
    }

    public void setPurMatCostInfoMap(Map<String, Long> purMatCostInfoMap) {
        this.purMatCostInfoMap = purMatCostInfoMap;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }

    public String getRecordName() {
        return recordName;
    }

    public void setRecordName(String recordName) {
        this.recordName = recordName;
    }

    public Map<Long, Map<String, Long>> getResourcePriceIdMap() {
        return resourcePriceIdMap;
    }

    /**
     * Inner maps are created by whoever fills the outer map; a missing Long key yields null rather
     * than an empty inner map.
     */
    public void setResourcePriceIdMap(Map<Long, Map<String, Long>> resourcePriceIdMap) {
        this.resourcePriceIdMap = resourcePriceIdMap;
    }

    public Map<Long, Map<String, Long>> getResourcePriceRuleMap() {
        return resourcePriceRuleMap;
    }

    public void setResourcePriceRuleMap(Map<Long, Map<String, Long>> resourcePriceRuleMap) {
        this.resourcePriceRuleMap = resourcePriceRuleMap;
    }

    public boolean isSaveRecord() {
        return saveRecord;
    }

    public void setSaveRecord(boolean saveRecord) {
        this.saveRecord = saveRecord;
    }

    public Integer getScopetype() {
        return scopetype;
    }

    /**
     * Accepts null, which restores the unset state described at the field.
     */
    public void setScopetype(Integer scopetype) {
        this.scopetype = scopetype;
    }

    public boolean isStartBomRuleCalc() {
        return startBomRuleCalc;
    }

    public void setStartBomRuleCalc(boolean startBomRuleCalc) {
        this.startBomRuleCalc = startBomRuleCalc;
    }

    public boolean isStartRouteRuleCalc() {
        return startRouteRuleCalc;
    }

    public void setStartRouteRuleCalc(boolean startRouteRuleCalc) {
        this.startRouteRuleCalc = startRouteRuleCalc;
    }

    public boolean isStdCalcByRoute() {
        return stdCalcByRoute;
    }

    public void setStdCalcByRoute(boolean stdCalcByRoute) {
        this.stdCalcByRoute = stdCalcByRoute;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public boolean isTrackCalc() {
        return trackCalc;
    }

    public void setTrackCalc(boolean trackCalc) {
        this.trackCalc = trackCalc;
    }

    public boolean isUseMatVersion() {
        return useMatVersion;
    }

    public void setUseMatVersion(boolean useMatVersion) {
        this.useMatVersion = useMatVersion;
    }

    public Set<String> getVirtualMaterials() {
        return virtualMaterials;
    }

    /**
     * The set passed here need not be a HashSet; lookup and ordering follow whatever
     * implementation the caller supplies.
     */
    public void setVirtualMaterials(Set<String> virtualMaterials) {
        this.virtualMaterials = virtualMaterials;
    }
}
