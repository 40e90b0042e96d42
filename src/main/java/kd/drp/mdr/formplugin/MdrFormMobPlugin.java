/*
 * Gives mobile forms getParameter as another name for reading a custom show parameter through
 * getParamValue.
 */
package kd.drp.mdr.formplugin;

/**
 * 分销移动表单插件基类
 */
public class MdrFormMobPlugin extends MdrFormPlugin {

    public Object getParameter(String key) {
        return this.getParamValue(key);
    }
}
