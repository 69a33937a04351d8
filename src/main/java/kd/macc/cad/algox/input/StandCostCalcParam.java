/*
 * Holds the inputs and running state of a standard-cost roll-up and its pre-check as plain
 * properties with no calculation logic. Getters hand out the live collections and setters keep the
 * caller's reference, so every holder of this object reads and writes the same data. Most
 * collections start empty; two fields are transient, and after deserialization they come back
 * null, with only the DataSet map getter rebuilding itself while the check result stays null until
 * set again.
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

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.algox.BizLogger;
import kd.macc.cad.algox.Data.CheckResult;
import kd.macc.cad.algox.Data.Material;
import kd.macc.cad.algox.calc.pojo.ConfigBomInfo;

/**
 * 标准成本卷算（及卷算前检查）的参数。由启动卷算的调用方填写，卷算过程中补充；
 * 被 BOMExpand、ProcessRouteCost 等可序列化对象持有，所以本身可序列化，持有 DataSet 的属性为 transient。
 */
public class StandCostCalcParam implements Serializable {

    /**
     * A fixed UID keeps previously written streams readable after recompiling with compatible
     * field changes.
     */
    private static final long serialVersionUID = 1L;

    private String appNum;
    private boolean autoReplaceRecord;
    /**
     * Not transient, so it is written with the object and must itself be serializable for that to
     * succeed.
     */
    private BizLogger bizLogger;
    private Set<Long> bomIdSet = new HashSet<>();
    /**
     * Set fields collapse duplicate ids or keys; a second add of the same value leaves the size
     * unchanged.
     */
    private Set<Long> bomPidsForTrackCalc = new HashSet<>();
    private Long bomRuleSetting;
    private boolean calcCurLevel;
    private Date calcDate;
    /**
     * Sets of String keys: membership depends on exact string equality, so keys must be built in
     * the same format when added and when tested.
     */
    private Set<String> calcPurMaterials = new HashSet<>();
    private Set<String> calcRouteMaterials = new HashSet<>();
    /**
     * Null until set, with no default supplied, so callers comparing it should check for null or
     * put the constant first.
     */
    private String calcWay;
    private Set<String> checkFailMaterials = new HashSet<>();
    private Set<Long> checkItemIdSet = new HashSet<>();
    /**
     * Transient, so serialization skips it and a deserialized copy reads null.
     */
    private transient CheckResult checkResult;
    private List<String> checkSuccessProducts = new ArrayList<>();
    private Long checkTaskId;
    /**
     * Defaults to 0 rather than null, so unboxing getCheckType() is safe unless a caller
     * explicitly stores null.
     */
    private Integer checkType = 0;
    private List<String> coByProductWithBom = new ArrayList<>();
    /**
     * Entries are serialized with the object, so each ConfigBomInfo goes into the stream along
     * with the list.
     */
    private List<ConfigBomInfo> configBomInfoList = new ArrayList<>();
    /**
     * A get on a key with no entry returns null; unboxing that Long into a long throws
     * NullPointerException.
     */
    private Map<String, Long> configBomKeycolRouteMap = new HashMap<>();
    private boolean configMat;
    private Long costTypeId;
    private Set<String> customSuppliedMaterials = new HashSet<>();
    private boolean debug;
    private boolean defaultConfigCalc;
    private Set<String> defaultConfigKeycols = new HashSet<>();
    private boolean enableMulFactory;
    private boolean executByProductsStdCostChecker;
    private Long executorId;
    private Long expandconfig;
    private Long hsCostTypeId;
    /**
     * This list and the other id lists (outSourceObjIds and the price object id lists) are ordered
     * and may hold the same id twice, unlike the Set fields.
     */
    private List<Long> inSourceObjIds = new ArrayList<>();
    private boolean itemBySubElement;
    /**
     * Ordered list: unlike defaultConfigKeycols, a Set, it keeps insertion order and allows
     * repeats.
     */
    private List<String> keycols = new ArrayList<>();
    private boolean lastBatchCalculate;
    /**
     * Nested maps: the getter returns the outer map and the inner maps it holds are shared too, so
     * writes at either level change this object.
     */
    private Map<String, Map<String, BigDecimal>> mainAndCoByProductWithBomMap = new HashMap<>();
    private Map<String, Map<String, BigDecimal>> mainAndCoByProductWithOutBomMap = new HashMap<>();
    private Map<String, Map<String, BigDecimal>> mainAndCoByProductWithPurPriceMap = new HashMap<>();
    private Map<String, BigDecimal> mainProductMap = new HashMap<>();
    /**
     * Transient with an initializer: the initializer runs on construction but not on
     * deserialization, which leaves the field null until its getter creates a new map.
     */
    private transient Map<Long, DataSet> manuOrgConfigBomInfoDataSet = new HashMap<>();
    /**
     * Not transient, so unlike the DataSet map above it survives serialization with every string
     * list it holds.
     */
    private Map<Long, List<String>> manuOrgConfigBomInfoJsStrList = new HashMap<>();
    private Map<String, Set<Long>> matConfigCodeTrackNumMap = new HashMap<>();
    private List<String> matEntryInfos = new ArrayList<>();
    private Long matGroupStd;
    private Map<String, Set<String>> materialProcessInfoMap = new HashMap<>();
    /**
     * Kept separate from matids; nothing in this class keeps the two lists aligned, so each must
     * be filled on its own.
     */
    private List<Material> materials = new ArrayList<>();
    private List<Long> matids = new ArrayList<>();
    /**
     * Both Long-to-Long maps need long keys: a lookup with an int autoboxes to Integer and never
     * matches a Long key.
     */
    private Map<Long, Long> mnHsCostTypeMap = new HashMap<>();
    private boolean onlyConfigCalc;
    private List<Long> outPriceObjIds = new ArrayList<>();
    private List<Long> outSourceObjIds = new ArrayList<>();
    /**
     * Values are typed Object, so readers cast on retrieval; a value of the wrong type surfaces as
     * ClassCastException at the cast, not when stored.
     */
    private Map<String, Object> params = new HashMap<>();
    private boolean planCost;
    private Long priceRuleScheme;
    private int priceprecision;
    private Map<Long, Long> proOrgCostTypeMap = new HashMap<>();
    /**
     * A missing key returns null, and unboxing that Boolean in a condition throws
     * NullPointerException, so readers check for null before unboxing.
     */
    private Map<String, Boolean> processSeqOutSourceMap = new HashMap<>();
    /**
     * Iteration order of a HashSet is not insertion order, so code reading these ids must not rely
     * on order.
     */
    private Set<Long> productOrgs = new HashSet<>();
    private List<Long> pruPriceObjIds = new ArrayList<>();
    private Map<String, Long> purMatCostInfoMap = new HashMap<>();
    /**
     * Ints default to 0 and booleans to false until their setters run.
     */
    private int recordCount;
    private String recordName;
    private boolean relatMatByGroup;
    /**
     * Keyed by Long with inner maps keyed by String; a missing outer key yields null rather than
     * an empty inner map.
     */
    private Map<Long, Map<String, Long>> resourcePriceIdMap = new HashMap<>();
    private Map<Long, Map<String, Long>> resourcePriceRuleMap = new HashMap<>();
    private Long routeRuleSetting;
    /**
     * A key with no entry yields null, not an empty list.
     */
    private Map<Long, List<Long>> routerEntryIdMap = new HashMap<>();
    /**
     * Keys are typed Object, so a Long id and an Integer or String with the same digits are
     * different keys; lookups must use the same key type used when storing.
     */
    private Map<Object, DynamicObject> routerIdAndRouterObjMap = new HashMap<>();
    private boolean saveRecord;
    /**
     * Defaults to 0, so getScopetype() returns a non-null Integer unless a setter stores null.
     */
    private Integer scopetype = 0;
    private String srcBomEntity;
    private boolean startBomRuleCalc;
    private boolean startRouteRuleCalc;
    private boolean stdCalcByRoute;
    private Long taskId;
    private boolean trackCalc;
    private boolean transferRouteId;
    private boolean useMatVersion;
    /**
     * A missing material key yields null from get, not zero, so callers adding quantities must
     * check first.
     */
    private Map<String, BigDecimal> virtualMaterialQtyMap = new HashMap<>();
    private Set<String> virtualMaterials = new HashSet<>();
    private boolean WBSCalc;
    private List<String> wizardMatScopInfos = new ArrayList<>();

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
     * Stores the caller's set itself; a null passed here comes back as null, since only the
     * DataSet map getter replaces null.
     */
    public void setBomIdSet(Set<Long> bomIdSet) {
        this.bomIdSet = bomIdSet;
    }

    public Set<Long> getBomPidsForTrackCalc() {
        return bomPidsForTrackCalc;
    }

    public void setBomPidsForTrackCalc(Set<Long> bomPidsForTrackCalc) {
        this.bomPidsForTrackCalc = bomPidsForTrackCalc;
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
     * Keeps the caller's Date instance, so changes made to it afterwards change the calculation
     * date held here.
     */
    public void setCalcDate(Date calcDate) {
        this.calcDate = calcDate;
    }

    public Set<String> getCalcPurMaterials() {
        return calcPurMaterials;
    }

    public void setCalcPurMaterials(Set<String> calcPurMaterials) {
        this.calcPurMaterials = calcPurMaterials;
    }

    public Set<String> getCalcRouteMaterials() {
        return calcRouteMaterials;
    }

    public void setCalcRouteMaterials(Set<String> calcRouteMaterials) {
        this.calcRouteMaterials = calcRouteMaterials;
    }

    public String getCalcWay() {
        return calcWay;
    }

    public void setCalcWay(String calcWay) {
        this.calcWay = calcWay;
    }

    public Set<String> getCheckFailMaterials() {
        return checkFailMaterials;
    }

    public void setCheckFailMaterials(Set<String> checkFailMaterials) {
        this.checkFailMaterials = checkFailMaterials;
    }

    public Set<Long> getCheckItemIdSet() {
        return checkItemIdSet;
    }

    public void setCheckItemIdSet(Set<Long> checkItemIdSet) {
        this.checkItemIdSet = checkItemIdSet;
    }

    /**
     * No lazy default here, unlike getManuOrgConfigBomInfoDataSet: callers get null until
     * setCheckResult runs, including after deserialization.
     */
    public CheckResult getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(CheckResult checkResult) {
        this.checkResult = checkResult;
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

    public Integer getCheckType() {
        return checkType;
    }

    /**
     * Accepts null, which replaces the 0 default; getCheckType() then returns null.
     */
    public void setCheckType(Integer checkType) {
        this.checkType = checkType;
    }

    public List<String> getCoByProductWithBom() {
        return coByProductWithBom;
    }

    public void setCoByProductWithBom(List<String> coByProductWithBom) {
        this.coByProductWithBom = coByProductWithBom;
    }

    public List<ConfigBomInfo> getConfigBomInfoList() {
        return configBomInfoList;
    }

    /**
     * The list passed in becomes this object's list; the ConfigBomInfo elements are not copied.
     */
    public void setConfigBomInfoList(List<ConfigBomInfo> configBomInfoList) {
        this.configBomInfoList = configBomInfoList;
    }

    public Map<String, Long> getConfigBomKeycolRouteMap() {
        return configBomKeycolRouteMap;
    }

    public void setConfigBomKeycolRouteMap(Map<String, Long> configBomKeycolRouteMap) {
        this.configBomKeycolRouteMap = configBomKeycolRouteMap;
    }

    public boolean isConfigMat() {
        return configMat;
    }

    public void setConfigMat(boolean configMat) {
        this.configMat = configMat;
    }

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

    public boolean isDefaultConfigCalc() {
        return defaultConfigCalc;
    }

    public void setDefaultConfigCalc(boolean defaultConfigCalc) {
        this.defaultConfigCalc = defaultConfigCalc;
    }

    public Set<String> getDefaultConfigKeycols() {
        return defaultConfigKeycols;
    }

    public void setDefaultConfigKeycols(Set<String> defaultConfigKeycols) {
        this.defaultConfigKeycols = defaultConfigKeycols;
    }

    public boolean isEnableMulFactory() {
        return enableMulFactory;
    }

    public void setEnableMulFactory(boolean enableMulFactory) {
        this.enableMulFactory = enableMulFactory;
    }

    public boolean isExecutByProductsStdCostChecker() {
        return executByProductsStdCostChecker;
    }

    public void setExecutByProductsStdCostChecker(boolean executByProductsStdCostChecker) {
        this.executByProductsStdCostChecker = executByProductsStdCostChecker;
    }

    public void setExecutorId(Long executorId) {
        this.executorId = executorId;
    }

    public Long getExpandconfig() {
        return expandconfig;
    }

    public void setExpandconfig(Long expandconfig) {
        this.expandconfig = expandconfig;
    }

    public Long getHsCostTypeId() {
        return hsCostTypeId;
    }

    public void setHsCostTypeId(Long hsCostTypeId) {
        this.hsCostTypeId = hsCostTypeId;
    }

    public List<Long> getInSourceObjIds() {
        return inSourceObjIds;
    }

    public void setInSourceObjIds(List<Long> inSourceObjIds) {
        this.inSourceObjIds = inSourceObjIds;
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
     * Replaces the outer map only; the inner maps it contains are not copied.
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

    public Map<Long, DataSet> getManuOrgConfigBomInfoDataSet() {
        // A null left by deserialization or by setManuOrgConfigBomInfoDataSet(null) is replaced
        // with a new empty map, so this getter never returns null.
        if (manuOrgConfigBomInfoDataSet == null) {
            manuOrgConfigBomInfoDataSet = new HashMap<>();
        }
        return manuOrgConfigBomInfoDataSet;
    }

    /**
     * Stores the given map as is; DataSet values in it are dropped when the object is serialized.
     */
    public void setManuOrgConfigBomInfoDataSet(Map<Long, DataSet> manuOrgConfigBomInfoDataSet) {
        this.manuOrgConfigBomInfoDataSet = manuOrgConfigBomInfoDataSet;
    }

    public Map<Long, List<String>> getManuOrgConfigBomInfoJsStrList() {
        return manuOrgConfigBomInfoJsStrList;
    }

    public void setManuOrgConfigBomInfoJsStrList(Map<Long, List<String>> manuOrgConfigBomInfoJsStrList) {
        this.manuOrgConfigBomInfoJsStrList = manuOrgConfigBomInfoJsStrList;
    }

    public Map<String, Set<Long>> getMatConfigCodeTrackNumMap() {
        return matConfigCodeTrackNumMap;
    }

    public void setMatConfigCodeTrackNumMap(Map<String, Set<Long>> matConfigCodeTrackNumMap) {
        this.matConfigCodeTrackNumMap = matConfigCodeTrackNumMap;
    }

    public List<String> getMatEntryInfos() {
        return matEntryInfos;
    }

    public void setMatEntryInfos(List<String> matEntryInfos) {
        this.matEntryInfos = matEntryInfos;
    }

    public Long getMatGroupStd() {
        return matGroupStd;
    }

    public void setMatGroupStd(Long matGroupStd) {
        this.matGroupStd = matGroupStd;
    }

    public Map<String, Set<String>> getMaterialProcessInfoMap() {
        return materialProcessInfoMap;
    }

    public void setMaterialProcessInfoMap(Map<String, Set<String>> materialProcessInfoMap) {
        this.materialProcessInfoMap = materialProcessInfoMap;
    }

    public List<Material> getMaterials() {
        return materials;
    }

    public void setMaterials(List<Material> materials) {
        this.materials = materials;
    }

    public List<Long> getMatids() {
        return matids;
    }

    /**
     * The list is stored without copying and without checking it against materials.
     */
    public void setMatids(List<Long> matids) {
        this.matids = matids;
    }

    public Map<Long, Long> getMnHsCostTypeMap() {
        return mnHsCostTypeMap;
    }

    /**
     * The map stored here replaces the earlier one, so Long keys added before the call are no
     * longer visible.
     */
    public void setMnHsCostTypeMap(Map<Long, Long> mnHsCostTypeMap) {
        this.mnHsCostTypeMap = mnHsCostTypeMap;
    }

    public boolean isOnlyConfigCalc() {
        return onlyConfigCalc;
    }

    public void setOnlyConfigCalc(boolean onlyConfigCalc) {
        this.onlyConfigCalc = onlyConfigCalc;
    }

    public List<Long> getOutPriceObjIds() {
        return outPriceObjIds;
    }

    public void setOutPriceObjIds(List<Long> outPriceObjIds) {
        this.outPriceObjIds = outPriceObjIds;
    }

    public List<Long> getOutSourceObjIds() {
        return outSourceObjIds;
    }

    /**
     * Held by reference, so ids the caller appends to this list later appear here too.
     */
    public void setOutSourceObjIds(List<Long> outSourceObjIds) {
        this.outSourceObjIds = outSourceObjIds;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * Values put in the new map go into the stream when the object is serialized, so each must be
     * serializable.
     */
    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public boolean isPlanCost() {
        return planCost;
    }

    public void setPlanCost(boolean planCost) {
        this.planCost = planCost;
    }

    public Long getPriceRuleScheme() {
        return priceRuleScheme;
    }

    public void setPriceRuleScheme(Long priceRuleScheme) {
        this.priceRuleScheme = priceRuleScheme;
    }

    public int getPriceprecision() {
        return priceprecision;
    }

    /**
     * Stored without a range check; a negative value is kept as given.
     */
    public void setPriceprecision(int priceprecision) {
        this.priceprecision = priceprecision;
    }

    public Map<Long, Long> getProOrgCostTypeMap() {
        return proOrgCostTypeMap;
    }

    public void setProOrgCostTypeMap(Map<Long, Long> proOrgCostTypeMap) {
        this.proOrgCostTypeMap = proOrgCostTypeMap;
    }

    public Map<String, Boolean> getProcessSeqOutSourceMap() {
        return processSeqOutSourceMap;
    }

    public void setProcessSeqOutSourceMap(Map<String, Boolean> processSeqOutSourceMap) {
        this.processSeqOutSourceMap = processSeqOutSourceMap;
    }

    public Set<Long> getProductOrgs() {
        return productOrgs;
    }

    /**
     * Replacing the set loses any ids added to the old one through the getter.
     */
    public void setProductOrgs(Set<Long> productOrgs) {
        this.productOrgs = productOrgs;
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

    /**
     * A missing key returns null; unboxing it to a long throws NullPointerException.
     */
    public void setPurMatCostInfoMap(Map<String, Long> purMatCostInfoMap) {
        this.purMatCostInfoMap = purMatCostInfoMap;
    }

    public int getRecordCount() {
        return recordCount;
    }

    /**
     * Stored as given; nothing here ties it to the size of any collection.
     */
    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }

    public String getRecordName() {
        return recordName;
    }

    public void setRecordName(String recordName) {
        this.recordName = recordName;
    }

    public boolean isRelatMatByGroup() {
        return relatMatByGroup;
    }

    public void setRelatMatByGroup(boolean relatMatByGroup) {
        this.relatMatByGroup = relatMatByGroup;
    }

    public Map<Long, Map<String, Long>> getResourcePriceIdMap() {
        return resourcePriceIdMap;
    }

    public void setResourcePriceIdMap(Map<Long, Map<String, Long>> resourcePriceIdMap) {
        this.resourcePriceIdMap = resourcePriceIdMap;
    }

    public Map<Long, Map<String, Long>> getResourcePriceRuleMap() {
        return resourcePriceRuleMap;
    }

    /**
     * Inner maps are not copied; changing one through the caller's reference changes this object.
     */
    public void setResourcePriceRuleMap(Map<Long, Map<String, Long>> resourcePriceRuleMap) {
        this.resourcePriceRuleMap = resourcePriceRuleMap;
    }

    public Long getRouteRuleSetting() {
        return routeRuleSetting;
    }

    /**
     * Boxed, so null stays possible, and unboxing before a value is set throws.
     */
    public void setRouteRuleSetting(Long routeRuleSetting) {
        this.routeRuleSetting = routeRuleSetting;
    }

    public Map<Long, List<Long>> getRouterEntryIdMap() {
        return routerEntryIdMap;
    }

    public void setRouterEntryIdMap(Map<Long, List<Long>> routerEntryIdMap) {
        this.routerEntryIdMap = routerEntryIdMap;
    }

    public Map<Object, DynamicObject> getRouterIdAndRouterObjMap() {
        return routerIdAndRouterObjMap;
    }

    /**
     * The DynamicObject values are held by reference; changes made to them through another
     * reference show up here.
     */
    public void setRouterIdAndRouterObjMap(Map<Object, DynamicObject> routerIdAndRouterObjMap) {
        this.routerIdAndRouterObjMap = routerIdAndRouterObjMap;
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
     * Accepts null, replacing the 0 default, after which unboxing getScopetype() throws.
     */
    public void setScopetype(Integer scopetype) {
        this.scopetype = scopetype;
    }

    public String getSrcBomEntity() {
        return srcBomEntity;
    }

    public void setSrcBomEntity(String srcBomEntity) {
        this.srcBomEntity = srcBomEntity;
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

    /**
     * Boxed id, null until set; two Long task ids must be compared with equals, since == compares
     * references outside the small cached range.
     */
    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public boolean isTrackCalc() {
        return trackCalc;
    }

    public void setTrackCalc(boolean trackCalc) {
        this.trackCalc = trackCalc;
    }

    public boolean isTransferRouteId() {
        return transferRouteId;
    }

    public void setTransferRouteId(boolean transferRouteId) {
        this.transferRouteId = transferRouteId;
    }

    public boolean isUseMatVersion() {
        return useMatVersion;
    }

    public void setUseMatVersion(boolean useMatVersion) {
        this.useMatVersion = useMatVersion;
    }

    public Map<String, BigDecimal> getVirtualMaterialQtyMap() {
        return virtualMaterialQtyMap;
    }

    /**
     * The map passed in replaces the current one and is not copied.
     */
    public void setVirtualMaterialQtyMap(Map<String, BigDecimal> virtualMaterialQtyMap) {
        this.virtualMaterialQtyMap = virtualMaterialQtyMap;
    }

    public Set<String> getVirtualMaterials() {
        return virtualMaterials;
    }

    /**
     * The set passed in is kept as is, so its implementation decides ordering and lookup cost.
     */
    public void setVirtualMaterials(Set<String> virtualMaterials) {
        this.virtualMaterials = virtualMaterials;
    }

    public boolean isWBSCalc() {
        return WBSCalc;
    }

    public void setWBSCalc(boolean WBSCalc) {
        this.WBSCalc = WBSCalc;
    }

    public List<String> getWizardMatScopInfos() {
        return wizardMatScopInfos;
    }

    /**
     * Keeps the caller's list, so later appends by the caller appear here too.
     */
    public void setWizardMatScopInfos(List<String> wizardMatScopInfos) {
        this.wizardMatScopInfos = wizardMatScopInfos;
    }
}
