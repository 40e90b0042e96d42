package kd.drp.dpm.business.retailprice;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.drp.dpm.common.retailprice.vo.DistributeOpResult;

/**
 * 零售价目表：分配门店、取消分配及门店可售商品
 */
public class RetailItemPriceHelper {

    public static DynamicObjectCollection getSaleContent(DynamicObject branch) {
        throw new UnsupportedOperationException("Retail price lists: the bill, its detail form, the list and distribution (J26 to J29)");
    }

    public static Set<Object> getRetain(DynamicObjectCollection items, DynamicObject source) {
        throw new UnsupportedOperationException("Retail price lists: the bill, its detail form, the list and distribution (J26 to J29)");
    }

    public static DynamicObjectCollection getNotDistributedBranchList(Object priceListId) {
        throw new UnsupportedOperationException("Retail price lists: the bill, its detail form, the list and distribution (J26 to J29)");
    }

    public static DynamicObjectCollection getDistributedBranchList(Object priceListId) {
        throw new UnsupportedOperationException("Retail price lists: the bill, its detail form, the list and distribution (J26 to J29)");
    }

    public static List<DistributeOpResult> distributeItemPriceToBranches(Object priceListId, List<Object> branchIds) {
        throw new UnsupportedOperationException("Retail price lists: the bill, its detail form, the list and distribution (J26 to J29)");
    }

    public static List<DistributeOpResult> cancelDistribute(List<Object> branchIds, Object priceListId) {
        throw new UnsupportedOperationException("Retail price lists: the bill, its detail form, the list and distribution (J26 to J29)");
    }
}
