package kd.drp.dpm.common.retailprice.vo;

/**
 * 价目表分配、取消分配的处理结果
 */
public class DistributeOpResult {

    public String getOpMessage() {
        throw new UnsupportedOperationException("Retail price lists: the bill, its detail form, the list and distribution (J26 to J29)");
    }
}
