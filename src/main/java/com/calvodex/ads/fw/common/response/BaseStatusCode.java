package com.calvodex.ads.fw.common.response;

import com.calvodex.ads.fw.common.i18n.I18N;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A status code thrown or reported by the framework. The original code is kept as given; a code
 * that no status code class defines is reported as UNKNOWN_ERROR. The status code is sent to
 * clients as hexadecimal text.
 */
public class BaseStatusCode extends Exception
{
    private static final Logger LOGGER = Logger.getLogger(BaseStatusCode.class.getName());
    private static final String DISPLAY_TEXT_PREFIX = "ads.statuscode.displaytext.";
    /**
     * The framework codes come first, so a product code with an already used value keeps the
     * framework name.
     */
    private static final String[] STATUS_CODE_CLASSES = {PredefinedStatusCodes.class.getName(),
            "com.calvodex.ads.fw.onpremise.mssp.constants.MSSPPredefinedStatusCodes"};
    private static Map<Long, String> codeVsName;

    private final long orgStatusCode;
    private final long statusCode;
    private final String displayTextKey;

    private BaseStatusCode(long orgStatusCode, long statusCode, String name)
    {
        super(DISPLAY_TEXT_PREFIX + name.toLowerCase());
        this.orgStatusCode = orgStatusCode;
        this.statusCode = statusCode;
        this.displayTextKey = DISPLAY_TEXT_PREFIX + name.toLowerCase();
    }

    public static BaseStatusCode getBaseStatusCode(long code)
    {
        Map<Long, String> names = getCodeNames();
        String name = names.get(code);
        if (name == null) {
            return new BaseStatusCode(code, PredefinedStatusCodes.UNKNOWN_ERROR, names.get((long) PredefinedStatusCodes.UNKNOWN_ERROR));
        }
        return new BaseStatusCode(code, code, name);
    }

    private static synchronized Map<Long, String> getCodeNames()
    {
        if (codeVsName == null) {
            Map<Long, String> names = new HashMap<>();
            for (String className : STATUS_CODE_CLASSES) {
                try {
                    for (Field field : Class.forName(className).getDeclaredFields()) {
                        if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class) {
                            names.putIfAbsent((long) field.getInt(null), field.getName());
                        }
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.FINE, "Status code class {0} not loaded", className);
                }
            }
            codeVsName = names;
        }
        return codeVsName;
    }

    public long getOrgStatusCode()
    {
        return orgStatusCode;
    }

    public String getStatusCode()
    {
        return Long.toHexString(statusCode).toUpperCase();
    }

    public String getDisplayTextKey()
    {
        return displayTextKey;
    }

    public String getDisplayText()
    {
        return I18N.getInstance().getBundle().getString(displayTextKey);
    }
}
