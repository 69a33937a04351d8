/*
 * Serializable bean holding one summed allocation row: an amount plus base unit, cost driver,
 * expense item and com expense item ids, each with plain accessors.
 */
package kd.macc.cad.algox.Data;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 辅助生产分配的一行汇总数据（按费用项目或费用项目+成本动因合并），生成基本生产分配单分录前使用。
 */
public class AuxAllocData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts at zero rather than null, so a fresh holder can be added to before any set; setAmount
     * can still store null.
     */
    private BigDecimal amount = BigDecimal.ZERO;
    private Long baseUnit;
    private Long costdriver;
    private Long expenseitem;
    private Long comExpenseitem;

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Long getBaseUnit() {
        return baseUnit;
    }

    public void setBaseUnit(Long baseUnit) {
        this.baseUnit = baseUnit;
    }

    public Long getCostdriver() {
        return costdriver;
    }

    public void setCostdriver(Long costdriver) {
        this.costdriver = costdriver;
    }

    public Long getExpenseitem() {
        return expenseitem;
    }

    public void setExpenseitem(Long expenseitem) {
        this.expenseitem = expenseitem;
    }

    public Long getComExpenseitem() {
        return comExpenseitem;
    }

    public void setComExpenseitem(Long comExpenseitem) {
        this.comExpenseitem = comExpenseitem;
    }
}
