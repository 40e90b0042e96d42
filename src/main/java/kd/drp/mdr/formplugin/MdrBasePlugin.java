package kd.drp.mdr.formplugin;

/**
 * 分销基础资料插件基类
 */
public class MdrBasePlugin extends MdrFormPlugin {
}
