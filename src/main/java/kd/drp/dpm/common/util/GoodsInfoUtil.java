package kd.drp.dpm.common.util;

import kd.bos.orm.query.QFilter;

/**
 * 商品、条码信息
 */
public class GoodsInfoUtil {

    public static QFilter getGoodsIdFilter(long branchId, long currencyId) {
        throw new UnsupportedOperationException("Retail price lists: the bill, its detail form, the list and distribution (J26 to J29)");
    }

    public static QFilter getBarCodeIdFilter(long branchId, long currencyId) {
        throw new UnsupportedOperationException("Retail price lists: the bill, its detail form, the list and distribution (J26 to J29)");
    }

    public static QFilter getBarCodeIdFilter(long branchId, long goodsId, long currencyId) {
        throw new UnsupportedOperationException("Retail price lists: the bill, its detail form, the list and distribution (J26 to J29)");
    }

    public static QFilter getBarCodeIdGoodsCur(long goodsId, long currencyId) {
        throw new UnsupportedOperationException("Retail price lists: the bill, its detail form, the list and distribution (J26 to J29)");
    }
}
