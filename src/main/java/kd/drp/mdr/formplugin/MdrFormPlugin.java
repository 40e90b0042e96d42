/*
 * Serves as the common base for the distribution form plugins, wrapping model and view calls for
 * reading and writing values, F7 keys, entry rows, control visibility and enablement, and listener
 * registration. The platform's propertyChanged is routed to an overload that receives the changed
 * field's key, which subclasses override. A write that asks not to trigger handling sets a
 * thread-local flag around the one model call and removes it afterwards.
 */
package kd.drp.mdr.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 分销表单插件基类：取值赋值、控件状态、F7监听等通用方法
 */
public class MdrFormPlugin extends AbstractFormPlugin {

    /**
     * 为false时，随后的一次值改变事件不处理；由子类在propertyChanged中读取并移除
     */
    public static final ThreadLocal<Boolean> triggerChangeEventLocal = new ThreadLocal<Boolean>();

    /**
     * 子类自行赋值前置为false，避免赋值再次进入propertyChanged
     */
    protected boolean triggerChangeEvent = true;

    /**
     * Super runs first, then the key of the changed property is passed to the subclass overload.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        this.propertyChanged(e, e.getProperty().getName());
    }

    /**
     * 按字段标识处理值改变，子类重写
     */
    public void propertyChanged(PropertyChangedArgs e, String key) {
    }

    public Object getValue(String key) {
        return this.getModel().getValue(key);
    }

    public Object getValue(String key, int row) {
        return this.getModel().getValue(key, row);
    }

    public boolean getBooleanValue(String key) {
        Object value = this.getValue(key);
        // A null value reads as false.
        return value != null && (Boolean) value;
    }

    public void setValue(String key, Object value) {
        this.getModel().setValue(key, value);
    }

    public void setValue(String key, Object value, int row) {
        this.getModel().setValue(key, value, row);
    }

    /**
     * triggerChangeEvent为false时，本次赋值引起的值改变事件不处理
     */
    public void setValue(String key, Object value, boolean triggerChangeEvent) {
        this.setValue(key, value, -1, triggerChangeEvent);
    }

    public void setValue(String key, Object value, int row, boolean triggerChangeEvent) {
        // The flag is set only when suppression is asked for, so a call with true leaves the flag
        // as an outer caller set it.
        if (!triggerChangeEvent) {
            triggerChangeEventLocal.set(Boolean.FALSE);
        }
        try {
            this.getModel().setValue(key, value, row);
        } finally {
            // Removing in finally clears the flag even when setValue throws, so a later change on
            // the same thread is not skipped.
            if (!triggerChangeEvent) {
                triggerChangeEventLocal.remove();
            }
        }
    }

    /**
     * 基础资料字段的值
     */
    public DynamicObject getF7Value(String key) {
        return (DynamicObject) this.getModel().getValue(key);
    }

    public Object getF7PKValue(String key) {
        DynamicObject value = this.getF7Value(key);
        // Null when the field is empty.
        return value == null ? null : value.getPkValue();
    }

    public Object getEntryF7PKValue(String entryKey, String key, int row) {
        DynamicObject entry = this.getModel().getEntryRowEntity(entryKey, row);
        // A null row or an empty field gives null instead of throwing.
        DynamicObject value = entry == null ? null : entry.getDynamicObject(key);
        return value == null ? null : value.getPkValue();
    }

    public DynamicObject getRowInfo(String entryKey, int row) {
        return this.getModel().getEntryRowEntity(entryKey, row);
    }

    public int getRowIndex(PropertyChangedArgs e) {
        // Only the first change in the set is read, so for a batch change this is the row of the
        // first one.
        return e.getChangeSet()[0].getRowIndex();
    }

    public int getCurrentRowIndex(String entryKey) {
        return this.getModel().getEntryCurrentRowIndex(entryKey);
    }

    /**
     * 表单显示参数中的自定义参数
     */
    public Object getParamValue(String key) {
        return this.getView().getFormShowParameter().getCustomParam(key);
    }

    public String getModelName() {
        return this.getModel().getDataEntityType().getName();
    }

    public String getKeyFromEvent(EventObject e) {
        return ((Control) e.getSource()).getKey();
    }

    public void setVisible(String... keys) {
        this.getView().setVisible(Boolean.TRUE, keys);
    }

    public void setDisVisible(String... keys) {
        this.getView().setVisible(Boolean.FALSE, keys);
    }

    public void setEnable(String... keys) {
        this.getView().setEnable(Boolean.TRUE, keys);
    }

    public void setUnEnable(String... keys) {
        this.getView().setEnable(Boolean.FALSE, keys);
    }

    public void setEnable(int row, String... keys) {
        this.getView().setEnable(Boolean.TRUE, row, keys);
    }

    public void setUnEnable(int row, String... keys) {
        this.getView().setEnable(Boolean.FALSE, row, keys);
    }

    /**
     * 给基础资料控件添加F7选择前监听，表单上没有的控件跳过
     */
    public void addF7Listener(BeforeF7SelectListener listener, String... keys) {
        for (String key : keys) {
            Control control = this.getControl(key);
            // The instanceof test passes over keys with no control and controls that are not
            // basedata fields, so unknown keys are ignored.
            if (control instanceof BasedataEdit) {
                ((BasedataEdit) control).addBeforeF7SelectListener(listener);
            }
        }
    }

    public void addRowClickListener(RowClickEventListener listener, String entryKey) {
        // There is no type check here: entryKey must name an entry grid on the form.
        EntryGrid grid = this.getControl(entryKey);
        grid.addRowClickListener(listener);
    }

    public UnitFormHandler getUnitFormHandler() {
        // UnitFormHandler holds no fields, so a new instance per call costs nothing in state.
        return new UnitFormHandler();
    }
}
