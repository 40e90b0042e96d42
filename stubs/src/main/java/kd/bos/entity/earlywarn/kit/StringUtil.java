// Stand-in for the form platform (kd.bos): text helpers.
package kd.bos.entity.earlywarn.kit;

public class StringUtil {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
