/*
 * Builds one HTTP request, sends it on a background thread and reports the outcome to an
 * ApiCallback on the main thread. A caller gets an instance from create(), chains setters for URL,
 * method, timeouts, upload file and scheme policy, then calls execute once the fields are set. The
 * worker thread follows up to three redirect responses, forwarding the cookie between hops, and
 * sends parameters in the query string for GET/DELETE, as a body otherwise, or streams a file as
 * multipart form data. It reads the final response and posts message 1 (response), 3 (upload
 * progress), 408 (connect, timeout or other I/O failure) or 400 (security failure) to a
 * main-looper Handler.
 */
package com.dorleno.api;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dorleno.GlobalApplication;
import com.dorleno.config.DeviceParams;
import com.dorleno.utils.ApkInstaller;
import com.dorleno.utils.HostTrustManager;
import com.dorleno.utils.TimeUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpRequest {

    protected String charset = "UTF-8";

    /**
     * Milliseconds (5 s by default), applied to every connection opened in the redirect loop, not
     * just the first.
     */
    protected int connectTimeout = 5 * 1000;

    /**
     * Milliseconds (10 s by default), applied per connection like connectTimeout.
     */
    protected int readTimeout = 10 * 1000;

    /**
     * Compared by exact string equality with "GET" and "DELETE"; any other value, including
     * lowercase "get", takes the body or upload path.
     */
    protected String method = "GET";

    /**
     * execute appends the query string to this field itself, so after one GET run it already
     * contains '?' and a later run on the same instance does not append the parameters again.
     */
    protected String url;

    /**
     * Only read for methods other than GET/DELETE; when non-null the file upload replaces the
     * parameter body entirely.
     */
    protected String filePath = null;

    /**
     * Created lazily by addParam as a LinkedHashMap, so the device parameters added in the
     * constructor always come first in the query or body, in insertion order.
     */
    Map<String, Object> params;

    /**
     * Passed unchanged to HttpHelper.addHeaders for each connection, including redirect hops.
     */
    Map<String, Object> headers;

    /**
     * Defaults to true; applyScheme uses it only on the first URL, so Location targets from
     * redirects keep their own scheme.
     */
    private boolean forceHttps = true;

    /**
     * Private so instances come only from create(); every request starts with these common
     * parameters. cTimestamp is seconds, by integer division of milliseconds, e.g. 1700000000123
     * becomes 1700000000.
     */
    private HttpRequest() {
        addParam("fromApp", "android");
        addParam("cVerCode", DeviceParams.versionCode);
        addParam("cVerName", DeviceParams.versionName);
        addParam("cDeviceId", DeviceParams.deviceId);
        addParam("cOsBrand", DeviceParams.osBrand);
        addParam("cOsMode", DeviceParams.osModel);
        addParam("cOsVer", DeviceParams.osVersion);
        addParam("cTimestamp", TimeUtil.getCurrentTimeMillis() / 1000);
        addParam("cActype", ApkInstaller.getAcType(GlobalApplication.getAppContext()));
        addParam("cRes", DeviceParams.resolution);
    }

    public static HttpRequest create() {
        return new HttpRequest();
    }

    public HttpRequest setConnectTimeout(int timeout) {
        connectTimeout = timeout;
        return this;
    }

    public HttpRequest setUrl(String pathOrUri) {
        // 相对路径拼接到默认主机上
        url = !pathOrUri.startsWith("http") ? "https://www.app.example" + pathOrUri : pathOrUri;
        return this;
    }

    /**
     * A duplicate key replaces the value but keeps the key's original position in the
     * LinkedHashMap.
     */
    public HttpRequest addParam(String k, Object v) {
        if (params == null) {
            params = new LinkedHashMap<String, Object>();
        }
        params.put(k, v);
        return this;
    }

    public HttpRequest setForceHttps(boolean forceHttps) {
        this.forceHttps = forceHttps;
        return this;
    }

    /**
     * Returns immediately; all network work runs on a new thread and results come back only
     * through the handler, so callback methods always run on the main thread.
     */
    @SuppressWarnings("unchecked")
    public <T> void execute(final Class<T> responseType, final ApiCallback callback) {

        // Bound to the main looper so the callback can touch UI state regardless of which thread
        // posts the message.
        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        ApiResponse apiResponse = (ApiResponse) msg.obj;
                        int respCode = apiResponse.getStatusCode();
                        // A 401 goes to postEvent alone; the response data is not inspected and
                        // onResponse is not called.
                        if (respCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            callback.postEvent();
                            break;
                        }

                        // For JSONObject results, null data ends handling with no callback at all,
                        // and data carrying the marker key is routed to onInvalidRequest instead
                        // of onResponse.
                        if (responseType == JSONObject.class) {
                            JSONObject jo = (JSONObject) apiResponse.getData();
                            if (jo == null) {
                                break;
                            } else if (jo.has("unknownReturnedApiResponse")) {
                                callback.onInvalidRequest(apiResponse);
                                break;
                            }
                        }

                        callback.onResponse(apiResponse);

                        break;
                    // Upload progress as a whole percentage from 0 to 100.
                    case 3:
                        callback.onStatus((Integer) msg.obj);
                        break;
                    // Shared by connect failures, socket timeouts and any other IOException, so it
                    // does not only mean a timeout.
                    case 408:
                        callback.showTimeoutError();
                        break;
                    case 400:
                        callback.showSecurityError((String) msg.obj);
                        break;
                }
            }
        };

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                ApiResponse apiResponse = new ApiResponse();
                URLConnection conn = null;
                InputStream in = null;
                String locationCookie = null;

                try {

                    // 先按重定向处理，以便发出第一次请求
                    apiResponse.code = 300;
                    // Decremented once per request sent, so at most three requests go out: the
                    // first plus two redirects. If the third reply is still a 3xx, the loop ends
                    // and that 3xx is read as the final response.
                    int retry = 3;
                    while (retry > 0) {
                        // The seeded code 300 guarantees the first pass; any later non-3xx code
                        // ends the loop.
                        if (apiResponse.code / 100 != 3) { // Not a redirect
                            break;
                        }

                        String nextUrl;

                        // The first pass builds the URL from the fields; later passes take
                        // Location and Set-Cookie from the previous connection and disconnect it
                        // before opening the next.
                        if (retry == 3) { // First run
                            // If the URL already contains '?', GET/DELETE parameters are not sent
                            // at all, including the device parameters.
                            if ((method.equals("GET") || method.equals("DELETE")) && !url.contains("?")) {
                                if (params != null && !params.isEmpty()) {
                                    url += "?" + HttpHelper.buildQuery(params);
                                }
                            }
                            nextUrl = applyScheme(url);
                        } else {
                            nextUrl = conn.getHeaderField("Location");
                            locationCookie = conn.getHeaderField("Set-Cookie");
                            ((HttpURLConnection) conn).disconnect();
                        }

                        // A relative Location value makes this throw MalformedURLException, an
                        // IOException, which is reported as message 408.
                        URL theUrl = new URL(nextUrl);
                        String theHost = theUrl.getHost();
                        // A fresh TLS context is built per host, including each redirect host, and
                        // is installed only when the connection is HTTPS.
                        TrustManager[] tmArr = new TrustManager[]{new HostTrustManager(theHost)};
                        SSLContext sc = SSLContext.getInstance("TLS");
                        sc.init(null, tmArr, null);
                        conn = theUrl.openConnection();
                        ((HttpURLConnection) conn).setRequestMethod(method);
                        conn.setConnectTimeout(connectTimeout);
                        conn.setReadTimeout(readTimeout);
                        if (conn instanceof HttpsURLConnection) {
                            HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
                            // 使用指定的SSLContext
                            SSLSocketFactory ssf = sc.getSocketFactory();
                            httpsConn.setSSLSocketFactory(ssf);
                        }

                        // Only the single Set-Cookie value read from the previous hop is
                        // forwarded; on the first pass this is still null.
                        if (locationCookie != null) {
                            conn.setRequestProperty("Cookie", locationCookie);
                        }

                        // Redirects are turned off on the connection so this loop handles them
                        // itself and can carry the cookie across hops.
                        HttpHelper.addHeaders(conn, headers);
                        ((HttpURLConnection) conn).setInstanceFollowRedirects(false);

                        // 告知服务端需要 JSON
                        if (responseType == JSONObject.class || responseType == JSONArray.class) {
                            // Added only if absent, so an Accept header supplied through headers
                            // takes precedence.
                            HttpHelper.addHeaderIfAbsent(conn, "Accept", "application/json");
                        }

                        if (method.equals("GET") || method.equals("DELETE")) {
                            conn.connect();
                        } else {
                            // 如果有文件上传，则传入文件

                            if (filePath != null) {
                                try {
                                    File file = new File(filePath);
                                    FileInputStream fInputStream = new FileInputStream(file);
                                    String filename = file.getName();
                                    long totalLength = file.length();
                                    int handleLength = -1;
                                    int progressPercent = 0;
                                    long handledTotal = 0;
                                    // The file is streamed in chunks of at most 1024 bytes.
                                    int bufferSize = 1024;

                                    conn.setDoInput(true);
                                    conn.setDoOutput(true);
                                    conn.setRequestProperty("Connection", "Keep-Alive"); // 维持长连接
                                    conn.setRequestProperty("Content-Type",
                                            "multipart/form-data;boundary=**boundary**");

                                    DataOutputStream outStream = new DataOutputStream(conn
                                            .getOutputStream());
                                    // Each part starts with "--" plus the boundary named in
                                    // Content-Type, and the body ends with the boundary followed
                                    // by "--".
                                    String boundary = "--";
                                    String endLine = "\r\n";
                                    String boundaryEnd = "--**boundary**--";

                                    outStream.writeBytes(boundary + "**boundary**" + endLine);
                                    outStream
                                            .writeBytes("Content-Disposition: form-data; "
                                                    + "name=\"file\";"
                                                    + "filename=\"" + filename + "\"" + endLine);
                                    outStream.writeBytes(endLine);

                                    // Chunk size is available() capped at the buffer size. For an
                                    // empty file this is 0, the read returns 0, the loop is
                                    // skipped and no division by totalLength happens.
                                    int bytesSizeLeft = Math.min(fInputStream.available(), bufferSize);
                                    byte[] buffer = new byte[bytesSizeLeft];

                                    handleLength = fInputStream.read(buffer, 0, bytesSizeLeft);
                                    while (handleLength > 0) {
                                        outStream.write(buffer, 0, bytesSizeLeft);
                                        handledTotal += handleLength;
                                        // For example 2048 of 4096 bytes sent gives 2048*100/4096
                                        // = 50; the long arithmetic avoids int overflow for large
                                        // files.
                                        progressPercent = (int) (handledTotal * 100 / totalLength);
                                        handler.obtainMessage(3,
                                                progressPercent).sendToTarget();
                                        bytesSizeLeft = Math.min(fInputStream.available(),
                                                bufferSize);
                                        handleLength = fInputStream.read(buffer, 0, bytesSizeLeft);
                                    }

                                    outStream.writeBytes(endLine);
                                    outStream.writeBytes(boundaryEnd + endLine);

                                    fInputStream.close();

                                    outStream.flush();
                                    outStream.close();

                                    // A final 100 is always sent after the stream closes, even
                                    // when integer rounding never reached 100 inside the loop.
                                    handler.obtainMessage(3, 100)
                                            .sendToTarget();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Rethrown so the outer catches map it; a missing file is a
                                    // FileNotFoundException and is reported as 408.
                                    throw e;
                                }

                            } else {
                                // A null result means there is no body; then nothing is written
                                // and doOutput stays unset.
                                byte[] bodyBytes = HttpHelper.writeBody((HttpURLConnection) conn, params);
                                if (bodyBytes != null) {
                                    conn.setDoOutput(true);
                                    writeBody(conn, bodyBytes);
                                }
                            }
                        }

                        // Counted after the request is sent, so a failure while sending does not
                        // consume a retry; it leaves through the catches.
                        retry--;
                        apiResponse.connection = conn;
                        try {
                            // One retry on IOException; a second failure propagates to the outer
                            // catch and is reported as 408.
                            apiResponse.code = ((HttpURLConnection) conn).getResponseCode();
                        } catch (IOException e) {
                            // 第一次读取失败时再读取一次
                            apiResponse.code = ((HttpURLConnection) conn).getResponseCode();
                        }

                    }

                    // conn is now the last connection opened, and its status, message and body
                    // form the result.
                    apiResponse.message = ((HttpURLConnection) conn).getResponseMessage();
                    // Failed statuses are read from the error stream, since getInputStream throws
                    // for them.
                    if (apiResponse.isSuccessful()) {
                        in = conn.getInputStream();
                    } else {
                        in = ((HttpURLConnection) conn).getErrorStream();
                    }

                    byte[] bytes = HttpHelper.readBytes(in);
                    if (apiResponse.isSuccessful()) {
                        // Both paths get the raw bytes; successful bodies go to dispatchResponse
                        // and all others to decodeResponse.
                        HttpHelper.dispatchResponse(responseType, apiResponse, bytes);
                    } else {
                        HttpHelper.decodeResponse(responseType, apiResponse, bytes);
                    }

                    handler.obtainMessage(1, apiResponse).sendToTarget();

                } catch (ConnectException e) {
                    // ConnectException, SocketTimeoutException and SSLException are IOException
                    // subtypes, so these catches must stay above the general IOException one, or
                    // SSL failures would be reported as 408.
                    handler.obtainMessage(408, apiResponse)
                            .sendToTarget();
                } catch (SocketTimeoutException e) {
                    handler.obtainMessage(408, apiResponse)
                            .sendToTarget();
                } catch (GeneralSecurityException e) {
                    // This also covers failures from SSLContext setup, and passes the exception
                    // message rather than the response.
                    handler.obtainMessage(400, e.getMessage()).sendToTarget();
                } catch (SSLException e) {
                    handler.obtainMessage(400, e.getMessage()).sendToTarget();
                } catch (IOException e) {
                    handler.obtainMessage(408, apiResponse).sendToTarget();
                } finally {
                    // Runs on every path; close and disconnect errors are ignored so they cannot
                    // mask the message already posted.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception ee) {
                        }
                    }
                    if (conn != null) {
                        try {
                            ((HttpURLConnection) conn).disconnect();
                        } catch (Exception ee) {
                        }
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Writes the whole array in one call and always closes the stream; errors from close are
     * ignored, but write or flush failures propagate to execute.
     */
    private void writeBody(URLConnection conn, byte[] bytes) throws IOException {
        OutputStream out = null;
        try {
            out = conn.getOutputStream();
            out.write(bytes);
            out.flush();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public HttpRequest setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    public HttpRequest setMethod(String method) {
        this.method = method;
        return this;
    }

    public HttpRequest setFilePath(String filePath) {
        this.filePath = filePath;
        return this;
    }

    protected String applyScheme(String pathOrUri) {
        if (pathOrUri == null) {
            throw new IllegalArgumentException("pathOrUri must not be null");
        }

        if (forceHttps && pathOrUri.startsWith("http://")) {
            pathOrUri = pathOrUri.replaceFirst("http://", "https://");
        }
        if (!forceHttps && pathOrUri.startsWith("https://")) {
            pathOrUri = pathOrUri.replaceFirst("https://", "http://");
        }
        return pathOrUri;
    }

}
