// Stand-in for the host platform: the analysis context of the current thread and its language lookup.
package com.kingdee.bos.qing.common.context;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class QingContext {
    private static final ThreadLocal<QingContext> CURRENT = new ThreadLocal<QingContext>();

    private final I18nContext i18nContext = new I18nContext();

    public static QingContext getCurrent() {
        return CURRENT.get();
    }

    public static void setCurrent(QingContext context) {
        CURRENT.set(context);
    }

    public I18nContext getIi18nContext() {
        return i18nContext;
    }

    public static class I18nContext {
        private final LanManager lanManager = new LanManager();

        public LanManager getLanManager() {
            return lanManager;
        }
    }

    /** Reads the text of a key from the resource bundle at path, for the default locale. */
    public static class LanManager {

        public String getLangMessage(String key, String path, String defaultMessage) {
            try {
                return ResourceBundle.getBundle(path).getString(key);
            } catch (MissingResourceException e) {
                return defaultMessage;
            }
        }
    }
}
