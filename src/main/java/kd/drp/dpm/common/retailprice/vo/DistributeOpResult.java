/*
 * An immutable holder for the message that a price list distribute or undistribute operation
 * returns.
 */
package kd.drp.dpm.common.retailprice.vo;

/**
 * 价目表分配、取消分配的处理结果
 */
public class DistributeOpResult {

    private final String opMessage;

    public DistributeOpResult(String opMessage) {
        this.opMessage = opMessage;
    }

    public String getOpMessage() {
        return opMessage;
    }
}
