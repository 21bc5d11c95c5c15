// Stand-in for the host platform: the localized text of a resource key; this stand-in has the default texts only.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
