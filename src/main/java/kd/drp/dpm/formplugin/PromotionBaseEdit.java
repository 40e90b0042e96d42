/*
 * Blocks opening of a bill form that uses this plugin unless the PRO_SPM perform group is
 * licensed. preOpenForm asks the license service and, when there is no license, cancels the open
 * with a localized message under key PromotionBaseEdit_0.
 */
package kd.drp.dpm.formplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.drp.mdr.formplugin.MdrBillPlugin;

public class PromotionBaseEdit extends MdrBillPlugin {

    private final static String PRO_SPM = "PRO_SPM";

    /**
     * 打开页面之前校验 ”促销管理特性“ 许可包是否授权
     * @param e 事件
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup(PRO_SPM);
        if(!checkResult.getHasLicense()){
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("请购买促销管理特性分组",
                    "PromotionBaseEdit_0", "drp-dpm-formplugin",
                    new Object[0]));
        }
    }
}
