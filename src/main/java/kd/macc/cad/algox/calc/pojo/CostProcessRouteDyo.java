/*
 * Holds a process route header and its rows for cost calculation, in two lists plus one nested
 * level. The route keeps ids, version, material and flags; entryRows holds sequence rows, and
 * processEntryRows holds operation rows, each of which owns its own list of activity rows. Rows
 * are added through the addNew methods, which create an empty row, append it and return it for the
 * caller to fill, so list order follows the order of those calls. The list getters hand out the
 * live lists, so a caller that adds or removes through them changes the route directly.
 */
package kd.macc.cad.algox.calc.pojo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class CostProcessRouteDyo implements Serializable {
    private static final long serialVersionUID = 6179003215520220907L;

    /**
     * id is the only Long here without an initial value, so it stays null until set;
     * processRouteId, createOrg, manuOrg, version, material and auxpty start at 0, though their
     * setters accept null.
     */
    private Long id;
    private Long processRouteId=0l; //工艺路线

    private Long createOrg=0l;
    private Long manuOrg=0l;

    private String number;
    private String name;

    private Long version=0l;// 适用版本

    private Long material=0l;//物料
    private Long auxpty=0l;// 辅助属性

    private String keycol="";// 变动标识

    /**
     * Both route flags start as true, unlike manftechRowForRoute on operation rows, which starts
     * as false.
     */
    private Boolean mainProcess = true;//主要工艺路线

    private Boolean includePrepareTime = true;//包含调试时间

    /**
     * Created with each route and never replaced by this class, so getEntryRows and
     * getProcessEntryRows never return null; the capacity of 10 only sizes the first backing array
     * and does not cap the number of rows.
     */
    private List<EntryRow> entryRows = new ArrayList<>(10);
    private List<processEntryRow> processEntryRows=new ArrayList<>(10);

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getProcessRouteId() {
        return processRouteId;
    }

    public void setProcessRouteId(Long processRouteId) {
        this.processRouteId = processRouteId;
    }

    public Long getCreateOrg() {
        return createOrg;
    }

    public void setCreateOrg(Long createOrg) {
        this.createOrg = createOrg;
    }

    public Long getManuOrg() {
        return manuOrg;
    }

    public void setManuOrg(Long manuOrg) {
        this.manuOrg = manuOrg;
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

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public Long getMaterial() {
        return material;
    }

    public void setMaterial(Long material) {
        this.material = material;
    }

    public Long getAuxpty() {
        return auxpty;
    }

    public void setAuxpty(Long auxpty) {
        this.auxpty = auxpty;
    }

    public Boolean getMainProcess() {
        return mainProcess;
    }

    public void setMainProcess(Boolean mainProcess) {
        this.mainProcess = mainProcess;
    }

    public List<EntryRow> getEntryRows() {
        return entryRows;
    }

    public Boolean getIncludePrepareTime() {
        return includePrepareTime;
    }

    public void setIncludePrepareTime(Boolean includePrepareTime) {
        this.includePrepareTime = includePrepareTime;
    }

    public List<processEntryRow> getProcessEntryRows() {
        return processEntryRows;
    }

    public String getKeycol() {
        return keycol;
    }

    public void setKeycol(String keycol) {
        this.keycol = keycol;
    }

    /**
     * Adds an empty EntryRow with both strings null and returns the same object that sits in the
     * list, so values set on it afterwards show up in entryRows.
     */
    public EntryRow addNewEntryRow() {
        EntryRow entryRow = new EntryRow();
        entryRows.add(entryRow);
        return entryRow;
    }

    public processEntryRow addNewProcessEntryRow(){
        processEntryRow row=new processEntryRow();
        processEntryRows.add(row);
        return row;
    }

    /**
     * Static nested, so a row holds no hidden reference to its route; it belongs to a route only
     * by being in that route's processEntryRows. This and the other nested classes declare no
     * serialVersionUID, so the runtime derives one from the class shape, and changing their fields
     * changes that id.
     */
    public static class processEntryRow implements Serializable {

        private Long processEntryId = 0l;// 工序
        private Long workStationId = 0l; // 工位

        /**
         * parent is a plain String, not a link to another row object, and nothing here resolves or
         * checks it.
         */
        private String parent;//父工序

        private String operationNo;// 操作序号

        /**
         * Starts at BigDecimal.ZERO, so a row whose batch quantity is never set reports zero
         * rather than null.
         */
        private BigDecimal baseBatchQty = BigDecimal.ZERO;//单位基本数量

        private Long operation=0l; //工序

        private String operationDesc;// 工序简述

        private String machiningType;//加工方式

        private Long workCenterId = 0L;// 工作中心

        private Long productionOrg=0l;//生产组织

        private Boolean manftechRowForRoute=false;//是否主副产

        private List<ActEntryRow> actEntryRows = new ArrayList<>(10);

        public String getParent() {
            return parent;
        }

        public void setParent(String parent) {
            this.parent = parent;
        }

        public String getOperationNo() {
            return operationNo;
        }

        public void setOperationNo(String operationNo) {
            this.operationNo = operationNo;
        }

        public BigDecimal getBaseBatchQty() {
            return baseBatchQty;
        }

        public void setBaseBatchQty(BigDecimal baseBatchQty) {
            this.baseBatchQty = baseBatchQty;
        }

        public Long getOperation() {
            return operation;
        }

        public void setOperation(Long operation) {
            this.operation = operation;
        }

        public List<ActEntryRow> getActEntryRows() {
            return actEntryRows;
        }

        public String getMachiningType() {
            return machiningType;
        }

        public void setMachiningType(String machiningType) {
            this.machiningType = machiningType;
        }

        public Long getWorkCenterId() {
            return workCenterId;
        }

        public void setWorkCenterId(Long workCenterId) {
            this.workCenterId = workCenterId;
        }

        public Long getProductionOrg() {
            return productionOrg;
        }

        public void setProductionOrg(Long productionOrg) {
            this.productionOrg = productionOrg;
        }

        public String getOperationDesc() {
            return operationDesc;
        }

        public void setOperationDesc(String operationDesc) {
            this.operationDesc = operationDesc;
        }

        public Boolean isManftechRowForRoute() {
            return manftechRowForRoute;
        }

        public void setManftechRowForRoute(Boolean manftechRowForRoute) {
            this.manftechRowForRoute = manftechRowForRoute;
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
         * Same pattern as the route's addNew methods: the new ActEntryRow starts with processStage
         * null, ids at 0 and baseQty at zero, and is appended to this operation row's list in call
         * order.
         */
        public ActEntryRow addNewActEntryRow() {
            ActEntryRow entryRow = new ActEntryRow();
            actEntryRows.add(entryRow);
            return entryRow;
        }

        /**
         * Also static, so an activity row is tied to its operation row only by being in
         * actEntryRows.
         */
        public static class ActEntryRow implements Serializable {

            private String processStage;//过程

            private Long activity = 0L;// 活动

            private Long activityUnit = 0L;// 活动单位

            private BigDecimal baseQty = BigDecimal.ZERO;// 基本产出量

            private Long actResource = 0L;// 活动资源

            public String getProcessStage() {
                return processStage;
            }

            public void setProcessStage(String processStage) {
                this.processStage = processStage;
            }

            public Long getActivity() {
                return activity;
            }

            public void setActivity(Long activity) {
                this.activity = activity;
            }

            public Long getActivityUnit() {
                return activityUnit;
            }

            public void setActivityUnit(Long activityUnit) {
                this.activityUnit = activityUnit;
            }

            public BigDecimal getBaseQty() {
                return baseQty;
            }

            public void setBaseQty(BigDecimal baseQty) {
                this.baseQty = baseQty;
            }

            public Long getActResource() {
                return actResource;
            }

            public void setActResource(Long actResource) {
                this.actResource = actResource;
            }
        }
    }

    /**
     * Keeps only two strings, both null until set; no link to operation rows exists, so relating a
     * processSeq to operations is left to callers.
     */
    public static class EntryRow implements Serializable {

        private String processSeq;//工艺路线序号

        private String processseqtype;//工艺流程控制

        public String getProcessSeq() {
            return processSeq;
        }

        public void setProcessSeq(String processSeq) {
            this.processSeq = processSeq;
        }

        public String getProcessseqtype() {
            return processseqtype;
        }

        public void setProcessseqtype(String processseqtype) {
            this.processseqtype = processseqtype;
        }
    }
}
