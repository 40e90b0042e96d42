package kd.drp.dbd.common.util;

/**
 * 动态对象工具，同 kd.drp.mdr.common.util.DynamicObjectUtils
 */
public class DynamicObjectUtils extends kd.drp.mdr.common.util.DynamicObjectUtils {
}
