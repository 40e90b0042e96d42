/*
 * An empty check that accepts null: null and the empty string are empty, but a string of spaces is
 * not.
 */
package kd.drp.mdr.common;

/**
 * 字符串工具
 */
public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
