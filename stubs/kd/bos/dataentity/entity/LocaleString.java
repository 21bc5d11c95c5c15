// Stand-in for the host platform: a text in several languages, keyed by locale.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LocaleString extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString text = new LocaleString();
        text.putAll(map);
        return text;
    }

    /** The text of the default locale, else the zh_CN text, else any. */
    public String getLocaleValue() {
        String value = get(Locale.getDefault().toString());
        if (value == null) {
            value = get("zh_CN");
        }
        if (value == null && !isEmpty()) {
            value = values().iterator().next();
        }
        return value;
    }
}
