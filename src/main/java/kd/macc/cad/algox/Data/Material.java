/*
 * Describes a material together with its costing dimensions (version, auxiliary property, project,
 * tracking number, configured code, lot, WBS) and some flags and attributes read by the
 * calculation. Its identity is a key column string built from those dimensions by CalcKeyHelper
 * the first time it is needed and then cached with its id. toString, hashCode and equals all go
 * through that key, so any two instances with matching dimensions compare equal.
 */
package kd.macc.cad.algox.Data;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.helper.CalcKeyHelper;

/**
 * Mutable bean whose equality depends on the cached key column rather than on its fields directly.
 */
public class Material implements Serializable {
    private static final long serialVersionUID = 1L;

    public Material() {

    }

    private long materialId=0;
    private long materialVer=0;
    private long materialAuxPropId=0;
    private long configuredcode=0;
    private long tracknumber=0;
    private String lot=" ";
    private long project=0;
    private long wbs=0;
    private boolean enableproduct=false;
    private boolean enableoutsource=false;
    private boolean isuseauxpty=false;
    private boolean isenablematerialversion=false;
    /**
     * 是否影响参考价
     */
    private boolean isAffectPrice = true;
    /**
     * 是否用采购价格计算参考价
     */
    private boolean isPurPrice = false;
    /**
     * 物料来源属性
     */
    private String materialAttr;
    /**
     * 基础物料清单id
     */
    private Long bomId=0L;

    /**
     * The getter returns this live map, not a copy, so callers that put values into it change this
     * material's state.
     */
    private Map<String, Object> extValueMap = Maps.newHashMap();

    /**
     * An empty key means not yet computed; the first call to getKeycol or getKeycolId fills it.
     */
    private String keycol = "";
    /**
     * 关键列id
     */
    private Long keycolId=0L;

    public boolean isEnableproduct()
    {
        return enableproduct;
    }
    public void setEnableproduct(boolean enableproduct){
        this.enableproduct=enableproduct;
    }
    public boolean isEnableoutsource(){
        return enableoutsource;
    }
    public void setEnableoutsource(boolean enableoutsource){
        this.enableoutsource=enableoutsource;
    }
    public boolean isIsuseauxpty(){
        return isuseauxpty;
    }
    public void setIsuseauxpty(boolean isuseauxpty){
        this.isuseauxpty=isuseauxpty;
    }
    public boolean isIsenablematerialversion(){
        return isenablematerialversion;
    }
    public void setIsenablematerialversion(boolean isenablematerialversion){
        this.isenablematerialversion=isenablematerialversion;
    }
    public long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(long materialId) {
        this.materialId = materialId;
    }

    public long getMaterialVer() {
        return materialVer;
    }

    public void setMaterialVer(long materialVer) {
        this.materialVer = materialVer;
    }

    public long getMaterialAuxPropId() {
        return materialAuxPropId;
    }

    public void setMaterialAuxPropId(long materialAuxPropId) {
        this.materialAuxPropId = materialAuxPropId;
    }

    public long getConfiguredcode() {
        return configuredcode;
    }

    public void setConfiguredcode(long configuredcode) {
        this.configuredcode = configuredcode;
    }

    public long getTracknumber() {
        return tracknumber;
    }

    public void setTracknumber(long tracknumber) {
        this.tracknumber = tracknumber;
    }

    public String getLot () {
        return lot;
	}

    public void setLot(String lot) {
        this.lot = lot;
    }

    public long getProject() {
        return project;
    }

    public void setProject(long project) {
        this.project = project;
    }

    public boolean isPurPrice() {
        return isPurPrice;
    }

    public void setPurPrice(boolean purPrice) {
        isPurPrice = purPrice;
    }

    public String getMaterialAttr() {
        return materialAttr;
    }

    public void setMaterialAttr(String materialAttr) {
        this.materialAttr = materialAttr;
    }

    public boolean isAffectPrice() {
        return isAffectPrice;
    }

    public void setAffectPrice(boolean affectPrice) {
        isAffectPrice = affectPrice;
    }

    public long getWbs() {
        return wbs;
    }

    public void setWbs(long wbs) {
        this.wbs = wbs;
    }

    /**
     * Builds the key only when CadEmptyUtils reports it empty. After that, changes to the
     * dimension fields do not change the key until a caller clears it with setKeycol(String).
     */
    public String getKeycol() {
        if(CadEmptyUtils.isEmpty(keycol)){
            setKeycol();
        }

        return keycol;
    }

    /**
     * Collects the eight dimension values under their column names and asks CalcKeyHelper for a
     * Keycol. It stores both the key string and its id, so the two getters stay consistent after
     * one computation.
     */
    public void setKeycol() {
        Map<String,Object> keycolMap=new HashMap<>(16);
        keycolMap.put("material",this.getMaterialId());
        keycolMap.put("matvers",this.getMaterialVer());
        keycolMap.put("project",this.getProject());
        keycolMap.put("tracknumber",this.getTracknumber());
        keycolMap.put("configuredcode",this.getConfiguredcode());
        keycolMap.put("lot",this.getLot());
        keycolMap.put("wbs",this.getWbs());
        keycolMap.put("auxproperty",this.getMaterialAuxPropId());
        Keycol calcKey = CalcKeyHelper.getCalcKey(keycolMap,new ArrayList<>(),true);
        this.keycol=calcKey.getKeycol();
        this.setKeycolId(calcKey.getId());
    }

    /**
     * Lets a caller supply a key directly; passing a value CadEmptyUtils treats as empty makes the
     * next read rebuild it from the fields.
     */
    public void setKeycol(String keycol) {
        this.keycol = keycol;
    }

    /**
     * 返回关键列，作为hashCode与equals的比较依据.
     */
    @Override
    public String toString() {
        return getEqualsCondition();
    }

    /**
     * 以关键列计算hashcode，与equals保持一致.
     */
    @Override
    public int hashCode() {
        // Delegates to toString, which returns the key column, so hashing may trigger key
        // computation and agrees with equals.
        return this.toString().hashCode();
    }

    /**
     * 判断两个Material是否相同（按关键列比较）
     */
    @Override
    public boolean equals(Object obj) {
        // Two materials are equal exactly when their key strings match; for example, two instances
        // with the same material id, version and other dimensions but different flags or bomId are
        // equal.
        if(!(obj instanceof Material)){
            return false;
        }
        Material mOther=(Material)obj;

        return this.toString().equals(mOther.toString());
    }
    public String getEqualsCondition(){
        return this.getKeycol();
    }

    public Map<String, Object> getExtValueMap() {
        return extValueMap;
    }

    public void setExtValueMap(Map<String, Object> extValueMap) {
        this.extValueMap = extValueMap;
    }

    public Long getBomId() {
        return bomId;
    }

    public void setBomId(Long bomId) {
        this.bomId = bomId;
    }

    /**
     * Shares the lazy build with getKeycol: an empty id triggers setKeycol(), which also refreshes
     * the key string.
     */
    public Long getKeycolId() {
        if(CadEmptyUtils.isEmpty(keycolId)){
            setKeycol();
        }
        return keycolId;
    }

    public void setKeycolId(Long keycolId) {
        this.keycolId = keycolId;
    }
}
