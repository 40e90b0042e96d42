// Stand-in for the form platform (kd.bos): resource strings. Each call carries its own default
// text, and that text is what it shows.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return text;
    }
}
