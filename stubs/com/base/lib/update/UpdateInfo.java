// Stand-in for the vendor update library (com.base.lib.update): what an update check found.
package com.base.lib.update;

import java.util.Map;

/**
 * The newest version the update server offers, read from its JSON answer.
 */
public class UpdateInfo {
    public String versionName;
    /**
     * Change log per language code ("en", "zh", ...), as LanguageUtils.getLanguage names them.
     */
    public Map<String, String> descriptions;
    public String downloadUrl;
}
