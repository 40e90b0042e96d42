/*
 * A mutable bean for one promotion result row: a sequence number, the matched value and the start
 * and end quantities of its ladder tier. Until set, seq is 0 and the three BigDecimal fields are
 * null.
 */
package kd.drp.dpm.common.model;

import java.math.BigDecimal;

/**
 * 促销结果的一行：序号、匹配值、阶梯起止数量
 */
public class PromotionResult {

    private int seq;
    /**
     * Holds the value the row matched on, which sits between the ladder start and end quantities.
     */
    private BigDecimal matchQty;
    private BigDecimal startLadderQty;
    private BigDecimal endLadderQty;

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public BigDecimal getMatchQty() {
        return matchQty;
    }

    public void setMatchQty(BigDecimal matchQty) {
        this.matchQty = matchQty;
    }

    public BigDecimal getStartLadderQty() {
        return startLadderQty;
    }

    public void setStartLadderQty(BigDecimal startLadderQty) {
        this.startLadderQty = startLadderQty;
    }

    public BigDecimal getEndLadderQty() {
        return endLadderQty;
    }

    public void setEndLadderQty(BigDecimal endLadderQty) {
        this.endLadderQty = endLadderQty;
    }
}
