// Stand-in for the canvas engine's value helpers: loose conversions of JSON/map values.
package com.alipay.antgraphic.misc;

import android.content.Context;

import java.util.Map;

public class CanvasUtil {
    public static float queryDeviceDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /** Fills buffer (or a new array if too short) with params' values for keys; params is a Map. */
    public static Object[] parseParams(Object[] buffer, Object params, String... keys) {
        Object[] out = buffer != null && buffer.length >= keys.length ? buffer : new Object[keys.length];
        Map<?, ?> map = params instanceof Map ? (Map<?, ?>) params : null;
        for (int i = 0; i < keys.length; i++) {
            out[i] = map != null ? map.get(keys[i]) : null;
        }
        return out;
    }

    public static float toFloat(Object obj, float defVal) {
        if (obj instanceof Number) {
            return ((Number) obj).floatValue();
        }
        if (obj instanceof String) {
            try {
                return Float.parseFloat(((String) obj).trim());
            } catch (NumberFormatException e) {
                return defVal;
            }
        }
        return defVal;
    }

    public static boolean toBool(Object obj, boolean defVal) {
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        }
        if (obj instanceof String) {
            String s = ((String) obj).trim();
            if ("true".equalsIgnoreCase(s)) {
                return true;
            }
            if ("false".equalsIgnoreCase(s)) {
                return false;
            }
        }
        if (obj instanceof Number) {
            return ((Number) obj).intValue() != 0;
        }
        return defVal;
    }

    public static boolean isDigit(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static String toStr(Object obj) {
        return obj == null ? null : obj.toString();
    }

    public static int toInteger(Object obj) {
        if (obj instanceof Number) {
            return ((Number) obj).intValue();
        }
        return (int) toFloat(obj, 0f);
    }

    public static String getMapStringValue(Map<String, Object> map, String key) {
        return map == null ? null : toStr(map.get(key));
    }

    public static int getMapIntValue(Map<String, Object> map, String key) {
        return map == null ? 0 : toInteger(map.get(key));
    }

    public static boolean getMapBooleanValue(Map<String, Object> map, String key, boolean defVal) {
        return map == null ? defVal : toBool(map.get(key), defVal);
    }
}
