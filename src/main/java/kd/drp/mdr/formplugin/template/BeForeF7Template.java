/*
 * Holds static before-F7 handlers for list filter panels; the one shown limits the channel F7 to
 * ids the user belongs to or is granted, and does not use its plugin argument.
 */
package kd.drp.mdr.formplugin.template;

import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.drp.mdr.common.util.UserUtil;

/**
 * 列表过滤面板F7的通用过滤
 */
public class BeForeF7Template {

    /**
     * 销售渠道F7只显示当前用户有权的销售渠道
     */
    public static void beforeListAuthorizedOwnerF7(BeforeFilterF7SelectEvent e, AbstractListPlugin plugin) {
        e.addCustomQFilter(new QFilter("id", "in", UserUtil.getAuthorizedOwnerIDs()));
    }
}
