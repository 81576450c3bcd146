// Stand-in for the platform's HR image helper of this name: turns a stored image path into the
// address the page loads it from.
package kd.hr.hbp.common.util;

public final class HRImageUrlUtil {
    /** Where the stand-in serves stored images from. */
    public static final String IMAGE_SERVER = "/image/";

    private HRImageUrlUtil() {
    }

    /** Blank stays blank and a full address stays as it is; a stored path is put under the server. */
    public static String getImageFullUrl(String path) {
        if (path == null || path.trim().isEmpty()) {
            return "";
        }
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return IMAGE_SERVER + (path.startsWith("/") ? path.substring(1) : path);
    }
}
