// Stand-in for the platform class of this name: returns the default text as given, formatted with
// the arguments when there are any ("{0}" placeholders by position, otherwise "%s" ones).
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        if (args == null || args.length == 0) {
            return description;
        }
        return description.contains("{0}") ? java.text.MessageFormat.format(description, args) : String.format(description, args);
    }
}
