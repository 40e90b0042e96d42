package kd.drp.dpm.common;

/**
 * 促销政策数据服务
 */
public class PromotionDataServiceHelper {

    public static void deleteUnitContent(String conditionexp, String resultexp) {
        throw new UnsupportedOperationException("Promotion policy editing: the policy form and its child pages (J7 to J15)");
    }
}
