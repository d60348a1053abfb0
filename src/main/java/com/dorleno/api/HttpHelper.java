/*
 * Static helpers for the HTTP layer: building signed form bodies, setting request headers, and
 * turning response bytes into strings, JSON or raw data. buildQuery URL-encodes the parameters and
 * adds a secret computed by JniUtils.encrypt over a case-insensitively sorted key-and-value
 * string. writeBody turns that query into UTF-8 bytes and fixes the connection's body length. On
 * the response side, readBytes drains a stream, decodeResponse fills an ApiResponse's rawData, and
 * dispatchResponse fills its typed data.
 */
package com.dorleno.api;

import com.dorleno.crash.CrashHandler;
import com.dorleno.entity.ErrorResponseObject;
import com.dorleno.utils.JniUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpHelper {


    static String encodeParam(String value) {
        try {
            value = URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return value;
    }

    static <T> void decodeResponse(Class<T> responseType, ApiResponse<T> response,
                                   byte[] result) {
        if (result != null) {
            String contentType = response.connection.getContentType();
            // Only a JSON content type requested as JSONObject is parsed. Everything else, and any
            // exception during parsing, falls through to a UTF-8 string, and if that also fails,
            // to the bytes themselves.
            if (contentType != null && contentType.startsWith("application/json")) {
                if (responseType == JSONObject.class) {
                    try {
                        response.rawData = HttpHelper.parseJsonObject(result);
                        return;
                    } catch (Exception e) {
                        // continue decoding
                    }
                }
            }

            try {
                response.rawData = new String(result, "UTF-8");
            } catch (Exception e) {
                // fall back to the raw bytes
                response.rawData = result;
            }
        }
    }

    static void addHeader(URLConnection connection, String name, Object value) {
        // An empty name or a null value throws IllegalArgumentException. Date and Calendar values
        // are written in HTTP date form in UTC; anything else uses toString.
        if (name == null || name.length() == 0 || value == null)
            throw new IllegalArgumentException("name and value must not be empty");
        String val;
        if (value instanceof Date)
            val = createDateFormat().format((Date) value);
        else if (value instanceof Calendar)
            val = createDateFormat().format(((Calendar) value).getTime());
        else
            val = value.toString();

        connection.addRequestProperty(name, val);
    }

    static void addHeaderIfAbsent(URLConnection connection, String name, Object value) {
        // A header name that is already set keeps its value, and nothing is added.
        Map<String, List<String>> props = connection.getRequestProperties();
        if( props.containsKey(name) ) {
            return;
        }
        addHeader(connection, name, value);
    }

    static void addHeaders(URLConnection connection, Map<String, Object> headers) {
        if (headers == null || headers.isEmpty())
            return;

        Iterator<Entry<String, Object>> iterator = headers.entrySet().iterator();
        Entry<String, Object> entry;

        while (iterator.hasNext()) {
            entry = iterator.next();
            addHeader(connection, entry.getKey(), entry.getValue());
        }
    }


    public static JSONObject parseJsonObject(byte[] response) {
        String s = "";
        try {
            s = new String(response, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        JSONObject json = null;
        // Invalid JSON does not throw: the text is saved to the crash log with the parser's
        // message, and the JSONObject built from ErrorResponseObject("no_json") is returned.
        try {
            json = new JSONObject(s);
        } catch (JSONException e) {
            JSONException newE = new JSONException(e.getMessage() + "\n-Http Response Is---: \n" + s);
            CrashHandler.getInstance().saveCrashLog(newE);
            return new ErrorResponseObject("no_json").toUnKnownReturnJSONObject();
        }

        return json;
    }

    public static JSONArray parseJsonArray(byte[] response) {
        String s = "";
        try {
            s = new String(response, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        JSONArray responseObj = null;
        try {
            // Unlike parseJsonObject, invalid JSON here yields null and nothing is logged.
            responseObj = new JSONArray(s);
        } catch (JSONException e) {
            e.fillInStackTrace();
        }

        return responseObj;
    }


    public static byte[] readBytes(InputStream inputStream) throws IOException {
        byte[] res;
        // A null stream gives null, not an empty array.
        if (inputStream == null)
            res = null;
        else {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            copyStream(inputStream, bytes);
            bytes.close();
            res = bytes.toByteArray();
        }
        return res;
    }

    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] bytes = new byte[1024];
        int count;
        // Copies in 1024-byte chunks until the end of the stream; neither stream is closed here.
        while ((count = is.read(bytes)) != -1)
            os.write(bytes, 0, count);
    }


    static <T> void dispatchResponse(Class<T> responseType, ApiResponse<T> response,
                                     byte[] result) throws UnsupportedEncodingException {
        // Null bytes and Void leave the data unset, and so does any type other than the four
        // handled below.
        if (result == null)
            return;

        if (responseType == Void.class)
            return;

        if (responseType == String.class)
            response.setData(responseType.cast(new String(result, "UTF-8")));
        else if (responseType == byte[].class)
            response.setData(responseType.cast(result));
        else if (responseType == JSONObject.class)
            response.setData(responseType.cast(HttpHelper.parseJsonObject(result)));
        else if (responseType == JSONArray.class)
            response.setData(responseType.cast(HttpHelper.parseJsonArray(result)));

    }

    static byte[] writeBody(HttpURLConnection connection, Map<String, Object> params) {
        String str = null;
        if (params != null)
            str = buildQuery(params);

        byte[] bytes = null;
        if (str != null)
            try {
                bytes = str.getBytes("utf-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

        // Null params leave the bytes null, and this throws IllegalStateException.
        if (bytes == null)
            throw new IllegalStateException();

        // Fixed-length mode sends the body with this Content-Length and must be set before
        // connecting; the caller writes the returned bytes.
        connection.setFixedLengthStreamingMode(bytes.length);

        return bytes;
    }

    /**
     * Parse the map into a query string suitable for passing as a body or as part of the URL.
     * Note: null values are written as empty strings, and a signature of the parameters
     * is appended as the "secret" parameter.
     */
    public static String buildQuery(Map<String, Object> map) {
        StringBuilder builder = new StringBuilder();
        // For example, {a=1, b=null} gives "a=1&b=&secret=..." in the map's iteration order, and
        // an empty map gives a string that starts with "&secret=".
        String separator = "";

        for (Entry<String, Object> entry : map.entrySet()) {
            String value = entry.getValue() == null ? "" : String.valueOf(entry.getValue());
            builder.append(separator);
            builder.append(encodeParam(entry.getKey()));
            builder.append('=');
            builder.append(encodeParam(value));
            separator = "&";
        }

        // The secret is computed from the unencoded map, not from the query text built above.
        return builder.toString() + "&secret=" + JniUtils.encrypt(buildSignString(map));
    }


    private static String buildSignString(Map<String, Object> map) {
        StringBuilder str = new StringBuilder();
        Comparator<String> keyComparator = new Comparator<String>() {
            public int compareKeys(String lhsKey, String rhsKey) {
                return lhsKey.compareToIgnoreCase(rhsKey);
            }

            public int compare(String object1, String object2) {
                return this.compareKeys(object1, object2);
            }
        };

        // Keys are ordered ignoring case, so B, a, c are signed as a, B, c, and two keys that
        // differ only in case collapse into one entry. Unlike buildQuery, a null value is appended
        // as the text "null".
        Map<String, Object> sorted = new TreeMap<String, Object>(keyComparator);
        sorted.putAll(map);
        Iterator<Entry<String, Object>> iterator = sorted.entrySet().iterator();

        while (iterator.hasNext()) {
            Entry<String, Object> entry = iterator.next();
            str.append(entry.getKey() + String.valueOf(entry.getValue()));
        }

        return str.toString().trim();
    }


    public static DateFormat createDateFormat() {
        // Each call builds a new non-lenient formatter, so no SimpleDateFormat instance is shared
        // between threads.
        DateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
        formatter.setLenient(false);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter;
    }


}
