package com.norvabex.sspsdk.util;

import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import com.norvabex.sspsdk.component.webview.AppUtils;
import com.norvabex.sspsdk.feedback2.ClickBean;
import com.norvabex.sspsdk.network.DeviceInfo;
import com.norvabex.sspsdk.type.AdClickArea;
import com.norvabex.sspsdk.type.AdDataKey;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/** Utility class used in ssp-sdk. */
public class CommonUtils {

    /**
     * Shared by nextSequenceId; the atomic increment gives concurrent callers distinct counter
     * values.
     */
    private static final AtomicInteger counter = new AtomicInteger(0);

    /**
     * Message digest algorithm
     *
     * @param scrKey target string
     * @return lowercase hex MD5 of the string
     */
    public static String md5Hex(String scrKey) {
        // Null or empty input returns "" without hashing.
        if (TextUtils.isEmpty(scrKey)) {
            return "";
        }
        // Starts empty so a failed digest yields "" rather than null.
        byte[] hash = new byte[0];
        try {
            hash = MessageDigest.getInstance("MD5").digest(scrKey.getBytes("UTF-8"));
        } catch (Exception e) {
            Logger.logError("ssp_sdk", "md5(): Exception: ", e);
        }
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Pads single-digit bytes, e.g. 0x0a becomes "0a", so a 16-byte digest always gives 32
            // hex characters.
            if ((b & 0xFF) < 0x10) {
                hex.append("0");
            }
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * Encodes the {@code s} into a {@code application/x-www-form-urlencoded}
     * String using UTF-8.
     * @param s
     * @return encoded string
     */
    public static String urlEncode(String s) {
        // Null or empty input returns "", and so does an encoding failure.
        if (AppUtils.isNullOrEmpty(s)) {
            return "";
        }
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            Logger.logError("ssp_sdk", "URLEncode: ", e);
        }
        return "";
    }

    /**
     * Decode the {@code url}
     * @param url
     * @return decoded string
     */
    public static String urlDecode(String url) {
        // Null or empty input returns "", and so does a decoding failure such as a malformed
        // percent escape.
        if (AppUtils.isNullOrEmpty(url)) {
            return "";
        }
        try {
            return URLDecoder.decode(url, "UTF-8");
        } catch (Exception e) {
            Logger.logError("ssp_sdk", "URLEncode: ", e);
        }
        return "";
    }

    /**
     * The query must not be null. Pieces without "=" are dropped, the limit of 2 keeps later "="
     * inside the value ("a=b=c" gives a -> "b=c"), a repeated key keeps its last value, and keys
     * are never decoded.
     */
    public static Map<String, String> parseQuery(String query, boolean isDecode) {
        Map<String, String> map = new HashMap<>();
        for (String p : query.split("&")) {
            String[] entry = p.split("=", 2);
            if (entry.length == 2) {
                map.put(entry[0], isDecode ? urlDecode(entry[1]) : entry[1]);
            }
        }
        return map;
    }

    /**
     * Current milliseconds
     *
     * @return current milliseconds
     */
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Formatting time (current time)
     *
     * @param format time format
     * @return formatted string
     */
    public static String formatCurrentTime(@NonNull String format) {
        // The zone is fixed at UTC+8 whatever the device zone is. A new formatter is made on each
        // call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINA);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        return sdf.format(new Date());
    }

    /**
     * Formating time
     *
     * @param time milliseconds for some day
     * @param format time format
     * @return formatted string
     */
    public static String formatTime(long time, String format) {
        // A null or empty pattern falls back to a date-only format.
        if (AppUtils.isNullOrEmpty(format)) {
            format = "yyyy-MM-dd";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINA);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        return sdf.format(time);
    }

    /**
     * Current time (yyyy-MM-dd HH:mm:ss.SSS)
     *
     * @return current time
     */
    public static String getCurrentTime() {
        try {
            // Unlike the two methods above, this one uses the device default time zone.
            SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
            return format2.format(new Date());
        } catch (Exception e) {
            Logger.logError("ssp_sdk", "getCurrentTime(): ", e);
        }
        return "";
    }

    /**
     * Generates the next sequence id.
     *
     * @return sequence id
     */
    public static int nextSequenceId() {
        // The remainder is below 0x7ffff and is shifted left by 12, so the low 12 bits are always
        // zero. The first call gives 1 << 12 = 4096, and the largest value is 0x7fffe << 12 =
        // 2147475456. When the counter passes Integer.MAX_VALUE, the remainder and the result turn
        // negative.
        return (counter.addAndGet(1) % 0x7ffff) << 12;
    }

    /**
     * Generates unique id.
     *
     * @return unique id
     */
    public static String generateId(@NonNull String seed) {
        // The random UUID makes each call differ even for the same seed, and the result is a
        // 32-character hex string.
        return md5Hex(
            UUID.randomUUID().toString()
                + System.currentTimeMillis()
                + DeviceInfo.getInstance().getAndroidId()
                + seed);
    }

    /**
     * Generates the pair with two integers to one.
     *
     * @param i1
     * @param i2
     * @return value of type int after pair
     */
    public static int packIntPair(int i1, int i2) {
        // << binds tighter than |, so i2 lands in bits 8 and up, e.g. (3, 2) gives 3 | 512 = 515.
        // i1 must fit in 0..255 or its bits overlap with i2.
        return i1 | i2 << 8;
    }

    /**
     * Merges the int flags.
     *
     * @param in1
     * @param in2
     * @return value of type int after merge
     */
    public static int mergeFlags(int in1, int in2) {
        return in1 | in2;
    }

    /**
     * Converts a list of String to JSONArray.
     *
     * @param list
     * @return json array of list
     */
    public static JSONArray toJsonArray(List<String> list) {
        try {
            // An empty list gives null, not an empty array. A null list throws inside the try, so
            // it also gives null.
            if (list.isEmpty()) {
                return null;
            }
            JSONArray array = new JSONArray();
            for (String item : list) {
                array.put(item);
            }
            return array;
        } catch (Exception e) {
            Logger.logError("ssp_sdk", "generateJsonArray(): ", e);
        }
        return null;
    }

    /**
     * Builds the string of the list with separator.
     *
     * @param list      the list you need to join as a string
     * @param separator the separator you want
     * @return concatenated string
     */
    public static String joinStrings(List<String> list, String separator) {
        // A null list throws here. Separators go only between items, e.g. ["a","b"] with "," gives
        // "a,b", and null items are appended as "null".
        if (list.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        final int size = list.size();
        for (int i = 0; i < size; i++) {
            builder.append(list.get(i));
            if (i != size - 1) {
                builder.append(separator);
            }
        }
        return builder.toString();
    }

    public static String addPvParamIfNeeded(@NonNull String url, boolean hasPreFetch) {
        // The parameter is added only for .mp4 URLs without prefetch. It is skipped if already
        // present anywhere in the URL, so it is never added twice.
        if (!hasPreFetch && url.contains(".mp4") && !url.contains("pv=0.2")) {
            return appendQueryParam(url, "pv=0.2");
        } else {
            return url;
        }
    }

    /**
     * Appends a query parameter to a URL.
     *
     * @param url the original URL string
     * @param param the query parameter to be appended
     * @return the URL string with the appended query parameter
     */
    public static String appendQueryParam(String url, @NonNull String param) {
        // With no URL, the parameter is returned alone, without "?".
        if (url == null) {
            return param;
        }
        // Any "?" means a query already exists, so "a.mp4" becomes "a.mp4?pv=0.2" and "a.mp4?x=1"
        // becomes "a.mp4?x=1&pv=0.2".
        if (url.contains("?")) {
            return url + "&" + param;
        } else {
            return url + "?" + param;
        }
    }

    /**
     * Parses the value of object to int.
     *
     * @param value        the object you want to convert to a int
     * @param defaultValue the default value returned when parsing failed
     * @return converted int
     */
    public static int toInt(Object value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            // Other types are parsed from their text, so 5L gives 5, while 5.0 or an out-of-range
            // number falls back to the default.
            if (value instanceof Integer) {
                return (int) value;
            }
            return Integer.parseInt(String.valueOf(value));
        } catch (Exception ignore) {
        }
        return defaultValue;
    }

    /**
     * Parses the value of object to long.
     *
     * @param value        the object you want to convert to a long
     * @param defaultValue the default value returned when parsing failed
     * @return converted long
     */
    public static long toLong(Object value, long defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            // Other types go through their text, so Integer 5 gives 5L, while "5.0" falls back to
            // the default.
            if (value instanceof Long) {
                return (long) value;
            }
            return Long.parseLong(String.valueOf(value));
        } catch (Exception ignore) {
        }
        return defaultValue;
    }

    /**
     * Parses the value of object to float.
     *
     * @param value        the object you want to convert to a float
     * @param defaultValue the default value returned when parsing failed
     * @return converted float
     */
    public static float toFloat(Object value, float defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            // A Double such as 1.5 is converted through its text, giving 1.5f.
            if (value instanceof Float) {
                return (float) value;
            }
            return Float.parseFloat(String.valueOf(value));
        } catch (Exception ignore) {
        }
        return defaultValue;
    }

    /**
     * Converts a JSONObject to a map object by class String
     *
     * @param jObj JSONObject
     * @return map object
     */
    public static @NonNull
    Map<String, String> jsonToStringMap(JSONObject jObj) {
        Map<String, String> map = new HashMap<>();
        if (jObj != null) {
            // Each value is stored in its string form, including numbers, booleans and nested
            // JSON.
            for (Iterator it = jObj.keys(); it.hasNext(); ) {
                String key = String.valueOf(it.next());
                String value = jObj.optString(key);
                map.put(key, value);
            }
        }
        return map;
    }

    /**
     * Converts a JSONObject to a map object by class Object
     *
     * @param jObj JSONObject
     * @return map object
     */
    public static @NonNull
    Map<String, Object> jsonToMap(JSONObject jObj) {
        Map<String, Object> map = new HashMap<>();
        if (jObj != null) {
            for (Iterator it = jObj.keys(); it.hasNext(); ) {
                String key = String.valueOf(it.next());
                Object objValue = jObj.opt(key);
                // Values keep their JSON types; nested objects and arrays stay as JSONObject and
                // JSONArray.
                if (objValue != null) {
                    map.put(key, objValue);
                }
            }
        }
        return map;
    }

    public static @NonNull
    <T> List<T> jsonArrayToList(JSONArray jsonArray, Class<T> tag) {
        List<T> list = new ArrayList<>();
        if (jsonArray == null) {
            return list;
        }
        // Elements are matched by runtime type; numbers are widened only for a Long or Double
        // tag. A tag outside these five types gives an empty list, and an element whose cast
        // fails is skipped instead of failing the whole list.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                Object objValue = jsonArray.opt(i);
                boolean isValid = false;
                if (objValue != null) {
                    if (tag == Integer.class) {
                        isValid = objValue instanceof Integer;
                    } else if (tag == Long.class) {
                        isValid = objValue instanceof Long || objValue instanceof Integer;
                        if (isValid) {
                            objValue = ((Number) objValue).longValue();
                        }
                    } else if (tag == Double.class) {
                        isValid = objValue instanceof Double || objValue instanceof Float || objValue instanceof Integer;
                        if (isValid) {
                            objValue = ((Number) objValue).doubleValue();
                        }
                    } else if (tag == Boolean.class) {
                        isValid = objValue instanceof Boolean;
                    } else if (tag == String.class) {
                        isValid = objValue instanceof String;
                    }
                }
                if (isValid) {
                    list.add(tag.cast(objValue));
                }
            } catch (Exception ignore) {
                //skip
            }
        }
        return list;
    }

    /**
     * write key and value into json content
     *
     * @param stringer {@link JSONStringer} for json content
     * @param key      key
     * @param value    value
     */
    public static void writeJsonField(@NonNull JSONStringer stringer, @NonNull String key, Object value) {
        // A null value writes neither key nor value, so the field is absent rather than JSON null.
        // This must be called while an object is open.
        if (value == null) {
            return;
        }
        try {
            stringer.key(key).value(value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Nullable
    public static int[] jsonArrayToIntArray(JSONArray jsonArray) {
        // Null or empty input gives null, not an empty array. Non-numeric entries become 0 through
        // optInt.
        if (jsonArray == null) {
            return null;
        }
        int jsonLength = jsonArray.length();
        if (jsonLength <= 0) return null;
        int[] intArray = new int[jsonLength];
        for (int i = 0; i < jsonLength; i++) {
            intArray[i] = jsonArray.optInt(i);
        }
        return intArray;
    }

    /**
     * Base64-encodes the bytes of the string without line wrapping.
     *
     * @param source string
     * @return encoded string
     */
    public static String base64Encode(String source) {
        if (TextUtils.isEmpty(source)) {
            return "";
        }
        // Uses the platform default charset, and NO_WRAP keeps the output on a single line.
        return Base64.encodeToString(source.getBytes(), Base64.NO_WRAP);
    }

    /**
     * XORs with the trailing key bytes, then Base64-encodes. decryptXorBase64 reverses it when
     * given the same key and randomLen. Any failure returns "".
     */
    public static String encryptXorBase64(@NonNull String input, @NonNull String key, int randomLen) {
        try {
            return Base64.encodeToString(xorBytes(input.getBytes(), key.getBytes(), randomLen), Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.logError("ssp_utils", "encrypt: ", e);
        }
        return "";
    }

    public static String decryptXorBase64(@NonNull String input, @NonNull String key, int randomLen) {
        try {
            return new String(xorBytes(Base64.decode(input, Base64.NO_WRAP), key.getBytes(), randomLen));
        } catch (Exception e) {
            Logger.logError("ssp_utils", "encrypt: ", e);
        }
        return "";
    }

    /**
     * Perform an XOR bitwise operation.
     *
     * @param data   input data
     * @param key    key data
     * @param offset number of trailing key bytes to use
     * @return output data
     */
    private
    @NonNull
    static byte[] xorBytes(@NonNull byte[] data, @NonNull byte[] key, int offset) {
        // Changes data in place and returns the same array. With key "abcdef" and offset 4, keyLen
        // is 4 and keyOffset is 2, so "cdef" repeats across the data. A non-positive offset or an
        // empty key makes keyLen 0, and i % 0 then throws for non-empty data.
        int keyLen = Math.min(offset, key.length);
        int keyOffset = key.length - keyLen;
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[keyOffset + i % keyLen];
        }
        return data;
    }

    /**
     * Builds the parameters of the query by the key value pair array.
     *
     * @param params input params
     * @param encode true - do encode
     * @return string for query params
     */
    public static @NonNull
    <T> String buildQuery(@NonNull Map<String, T> params, boolean encode) {
        return buildQuery(params, "&", "=", encode);
    }

    /**
     * @param params      input params
     * @param entrySep    entry separator
     * @param keyValueSep key/value separator
     * @param encode      true - do encode
     * @return string for query params
     */
    public static @NonNull
    <T> String buildQuery(@NonNull Map<String, T> params, @NonNull String entrySep,
                          @NonNull String keyValueSep, boolean encode) {
        // Entries with null or empty values are dropped together with their key, e.g. {a:1,
        // b:null} gives "a=1". Keys are never encoded, and order follows the map's iteration.
        StringBuilder str = new StringBuilder();
        for (Map.Entry<String, T> param : params.entrySet()) {
            T value = param.getValue();
            if (value == null) {
                continue;
            }
            String valueStr = String.valueOf(value);
            if (AppUtils.isNullOrEmpty(valueStr)) {
                continue;
            }
            if (encode) {
                valueStr = CommonUtils.urlEncode(valueStr);
            }
            if (str.length() > 0) {
                str.append(entrySep);
            }
            str.append(param.getKey()).append(keyValueSep).append(valueStr);
        }
        return str.toString();
    }

    /***
     * 判断是否命中（range - （0，100））
     * @param range 命中概率（百分比）
     * @return 是否命中
     */
    public static boolean hitPercentage(int range) {
        // 100 or more always hits, and 0 or less never does, since the draw is 0..99.
        if (range == 100) {
            return true;
        } else if (range == 0) {
            return false;
        }
        int percentage = new SecureRandom().nextInt(100);
        return percentage <= range;
    }

    /**
     * 判断点(x, y)是否落在view中心、按determineRange百分比缩小后的区域内。
     * @param view
     * @param determineRange - （0，100）
     */
    public static boolean isInsideShrunkArea(View view, float x, float y, float determineRange) {
        // Clamped to 0..100, where 100 is the whole view and 0 only its centre. x and y are in the
        // view's own coordinates. For a 200x100 view at 50, x must lie in 50..150 and y in 25..75.
        determineRange = Math.max(0, Math.min(determineRange, 100));
        float x1 = view.getWidth();
        float y1 = view.getHeight();
        float realX = (determineRange / 100) * x1;
        float realY = (determineRange / 100) * y1;

        float left = x1 / 2f - realX / 2f;
        float right = x1 / 2f + realX / 2f;
        float top = y1 / 2f - realY / 2f;
        float buttom = y1 / 2f + realY / 2f;
        // Determine whether the specified coordinates are in the subarea.
        return x >= left && x <= right && y >= top && y <= buttom;
    }

    /**
     * 获取view在屏幕的坐标（左上右下）
     */
    public static String describeViewRect(@NonNull View view) {
        // Gives screen coordinates as "left_top_right_bottom", e.g. "0_100_1080_700".
        if (view == null) {
            return "";
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        int right = left + view.getWidth();
        int bottom = top + view.getHeight();
        Rect rect = new Rect(left, top, right, bottom);
        return rect.left + "_" + rect.top + "_" + rect.right + "_" + rect.bottom;
    }

    /**
     * Sizes and touch points are converted from px to dp. View keys are added only when a view is
     * given, and touch keys only when both down and up X are non-negative. The direction is added
     * only when it is non-zero.
     */
    public static Map<AdDataKey, Object> buildClickParams(@NonNull ClickBean clicker, @NonNull View view) {
        Map<AdDataKey, Object> extra = new HashMap<>();
        extra.put(AdDataKey.KEY_CLICK_AREA, clicker.getClickAction());
        if (view != null) {
            extra.put(AdDataKey.KEY_VIEW_COORDINATE, describeViewRect(view));
            extra.put(AdDataKey.KEY_CONTAINER_WIDTH, ViewUtils.pxToDp(AppContext.getAppContext(), view.getWidth()));
            extra.put(AdDataKey.KEY_CONTAINER_HEIGHT, ViewUtils.pxToDp(AppContext.getAppContext(), view.getHeight()));
        }
        if (clicker.getDownX() >= 0 && clicker.getUpX() >= 0) {
            extra.put(AdDataKey.KEY_TOUCH_START_X, ViewUtils.pxToDp(AppContext.getAppContext(), clicker.getDownX()));
            extra.put(AdDataKey.KEY_TOUCH_START_Y, ViewUtils.pxToDp(AppContext.getAppContext(), clicker.getDownY()));
            extra.put(AdDataKey.KEY_TOUCH_END_X, ViewUtils.pxToDp(AppContext.getAppContext(), clicker.getUpX()));
            extra.put(AdDataKey.KEY_TOUCH_END_Y, ViewUtils.pxToDp(AppContext.getAppContext(), clicker.getUpY()));
        }
        if (clicker.getClickDirection() != 0) {
            extra.put(AdDataKey.KEY_AD_DOWNLOAD_STATE, clicker.getClickDirection());
        }
        extra.put(AdDataKey.KEY_CLICK_COORDINATE, clicker.getClickPosition());
        extra.put(AdDataKey.KEY_CLICK_VIEW_COORDINATE, clicker.getClickValue());
        clicker.toString();
        return extra;
    }

    /**
     * 根据点击区域计算adInteractionType
     */
    public static int resolveInteractionType(AdClickArea adClickArea) {
        // Only "half_webview" maps to 10; every other area maps to 2. A null area or area name
        // throws.
        switch (adClickArea.getAreaName()) {
            case "half_webview":
                return 10;
            default:
                return 2;
        }
    }

    /**
     * 拼接记录异常数据的字段
     */
    public static String buildErrorMessage(String adnType, int errCode, String errMsg) {
        // errMsg is URL-encoded so that ";" or ":" inside it cannot break the field separators; a
        // null message becomes "".
        return "adnType:" + adnType + ";errCode:" + errCode + ";errMsg:" + urlEncode(errMsg);
    }

    public static String formatCount(int count) {
        // Below 10,000 the count is shown as is, and negatives are included. 12345 gives "1.2万"
        // and 250,000,000 gives "2.5亿".
        if (count < 10_000) {
            return String.valueOf(count);
        } else if (count < 100_000_000) {
            double value = (double) count / 10_000;
            return String.format(Locale.CHINA, "%.1f万", value);
        } else {
            double value = (double) count / 100_000_000;
            return String.format(Locale.CHINA, "%.1f亿", value);
        }
    }
}
