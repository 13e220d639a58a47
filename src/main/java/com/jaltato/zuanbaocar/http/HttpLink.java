/*
 * Sends the app's HTTP requests through one shared OkHttpClient held by a lazily created
 * singleton, and hands results back on the main thread. The public request method picks the
 * asynchronous GET, POST or plain-URL sender by a method code. Each sender builds its headers
 * through buildHeaders and reports through notifySuccess or notifyFailure, which post to a
 * main-looper Handler. Tokens given to setToken and the body type chosen by setMediaTypeIndex are
 * read when each request is built, so they apply only to requests sent afterwards. Uploads run on
 * copies of the client with longer write timeouts, and a download is skipped when the target file
 * already exists.
 */
package com.jaltato.zuanbaocar.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.jaltato.zuanbaocar.log.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Http 请求的Link，管理Okhttp请求
 */
public class HttpLink {

    private static final String TAG = "HttpLink";
    private static final boolean SSL_ENABLED = true;
    private static final MediaType JSON = MediaType.parse(
            "application/json;charset=utf-8");
    private static final MediaType MARKDOWN = MediaType.parse(
            "text/x-markdown; charset=utf-8");
    private static final MediaType MULTIPART = MediaType.parse("multipart/form-data");
    private static final MediaType PLAIN_TEXT = MediaType.parse("text/plain; charset=utf-8");
    /**
     * Static, so one setting covers every later asynchronous POST; requestPostSync ignores it and
     * always sends JSON.
     */
    private static int mediaTypeIndex = 0;
    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built instance
     * to another thread.
     */
    private static volatile HttpLink instance;
    private Context context;
    private Handler mainHandler = null;
    /**
     * Sent as the token header on every request except those with desType 1, and as the fallback
     * for those while userToken is still empty.
     */
    private String defaultToken = "";// 未登录前，统一使用的token
    private String userToken = "";  // 登录之后，具体的token
    /**
     * Timestamp, signature and file MD5 go out as headers on every request; nothing in this class
     * changes them after construction.
     */
    private long timestamp = 0;
    private String signature = "333";
    private String fileMd5 = "444";
    /**
     * Shared by all requests; the upload methods derive copies from it with newBuilder, which
     * leaves this client's own timeouts unchanged.
     */
    private OkHttpClient client;

    /**
     * Creates the main-looper Handler here so every callback runs on the UI thread, whichever
     * OkHttp worker thread receives the response. Connect, read and write timeouts are 20 seconds
     * each, and TLS uses the platform's default trust store and hostname check.
     */
    private HttpLink(Context context) {
        this.context = context;
        mainHandler = new Handler(Looper.getMainLooper());
        client = new OkHttpClient()
                .newBuilder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .sslSocketFactory(createSocketFactory(), createTrustManager())
                .hostnameVerifier(createHostnameVerifier())
                .build();
    }

    public static HostnameVerifier createHostnameVerifier() {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }

    /**
     * Only the first call's context is used, and its application context is stored; later calls
     * return the existing instance whatever context they pass.
     */
    public static HttpLink getInstance(Context context) {
        if (instance == null) {
            synchronized (HttpLink.class) {
                if (instance == null) {
                    instance = new HttpLink(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Maps 0 to JSON, 1 to multipart, 2 to markdown and 3 to plain text; any other value, for
     * example 5 or -1, falls back to JSON.
     */
    private MediaType getMediaType() {
        if (mediaTypeIndex == 0) {
            return JSON;
        } else if (mediaTypeIndex == 1) {
            return MULTIPART;
        } else if (mediaTypeIndex == 2) {
            return MARKDOWN;
        } else if (mediaTypeIndex == 3) {
            return PLAIN_TEXT;
        }
        return JSON;
    }

    /**
     * Any failure to build the context is rethrown as a RuntimeException, so it surfaces from the
     * constructor and so from the first getInstance call.
     */
    public static SSLSocketFactory createSocketFactory() {
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, createTrustManagers(), new SecureRandom());
            return sc.getSocketFactory();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static TrustManager[] createTrustManagers() {
        return new TrustManager[]{
                createTrustManager()
        };
    }


    /**
     * Initialising the factory with a null KeyStore makes it load the system's default trusted
     * certificates. The factory must yield exactly one manager and it must be an X509TrustManager;
     * otherwise the thrown exception is caught here and null is returned.
     */
    private static X509TrustManager createTrustManager() {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:"
                        + Arrays.toString(trustManagers));
            }
            return (X509TrustManager) trustManagers[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 异步GET方法
     */
    private <T> Call requestGetAsync(String url, HashMap<String, String> params, int desType, final ReqCallBack<T> callback) {
        // Only values are URL-encoded and keys are appended as given. For {"q":"a b"} the request
        // URL becomes url?q=a+b. Pairs follow HashMap iteration order, and an empty map still
        // leaves a trailing "?".
        StringBuilder tempParams = new StringBuilder();
        try {
            int pos = 0;
            for (String key : params.keySet()) {
                // The counter puts "&" between pairs but never before the first.
                if (pos > 0) {
                    tempParams.append("&");
                }
                // 对参数进行URLEncoder
                tempParams.append(String.format("%s=%s", key, URLEncoder.encode(params.get(key), "utf-8")));
                pos++;
            }
            String requestUrl = String.format("%s?%s", url, tempParams.toString());
            // 补全请求地址
            Request request = buildHeaders(desType).url(requestUrl).build();
            // 创建一个Call
            final Call call = client.newCall(request);
            LogUtils.d(TAG, "--HTTP----requestGetByAsyn---URL--:" + requestUrl);
            // Both outcomes arrive on an OkHttp worker thread and are forwarded to the main thread
            // by the notify methods.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Transport failures such as a timeout or no network are reported with code
                    // -1, while server answers carry their HTTP status.
                    notifyFailure("访问失败", callback, -1);
                    LogUtils.i(TAG, e.toString());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        // string() reads the whole body into memory and closes it. The cast to T
                        // is unchecked, so callers always receive a String.
                        T str = (T) response.body().string();
                        LogUtils.d(TAG, "response ---Success-->" + str.toString());
                        notifySuccess(str, callback);
                    } else {
                        LogUtils.d(TAG, "code ----->" + response.code());
                        // Closing the unread body releases the connection back to the pool.
                        response.close();
                        notifyFailure("服务器错误", callback, response.code());
                    }
                }
            });
            return call;
        } catch (Exception e) {
            LogUtils.i(TAG, e.toString());
        }
        // Reached when building the request throws, for example on a null parameter value; the
        // callback is then never called.
        return null;

    }


    /**
     * 异步的POST方法
     */

    private <T> Call requestPostAsync(String url, String content, int desType, final ReqCallBack<T> callback) {
        try {
            // 创建一个请求实体对象 RequestBody
            RequestBody body = RequestBody.create(getMediaType(), content);
            // 创建一个请求
            Request request = buildHeaders(desType).url(url).post(body).build();
            LogUtils.d(TAG, "----send http:-----" + request.url().toString());
            LogUtils.d(TAG, "----send http:-----" + content);
            // 创建一个Call
            final Call call = client.newCall(request);
            LogUtils.d(TAG, "--HTTP----requestPostByAsyn---URL--:" + url);
            // Call enqueue callback
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    notifyFailure("访问失败", callback, -1);
                    LogUtils.i(TAG, e.toString());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        T str = (T) response.body().string();
                        LogUtils.d(TAG, "response ---Success-->" + str.toString());
                        notifySuccess(str, callback);
                    } else {
                        LogUtils.d(TAG, "code ----->" + response.code());
                        response.close();
                        notifyFailure("服务器错误", callback, response.code());
                    }
                }
            });
            return call;
        } catch (Exception e) {
            LogUtils.i(TAG, "----requestPostByAsyn--erorr--" + e.toString());
        }
        return null;
    }

    /**
     * 异步的URL方法
     */

    private <T> Call requestUrlAsync(String url, final ReqCallBack<T> callback) {
        // 创建一个Request
        Request request = buildHeaders(0).url(url).build();
        // 创建一个Call
        final Call call = client.newCall(request);
        LogUtils.d(TAG, "--HTTP----requestUrlAsyn---URL--:" + url);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                notifyFailure("访问失败", callback, -1);
                LogUtils.i(TAG, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    T str = (T) response.body().string();
                    LogUtils.d(TAG, "response ---Success-->" + str.toString());
                    notifySuccess(str, callback);
                } else {
                    LogUtils.d(TAG, "code ----->" + response.code());
                    response.close();
                    notifyFailure("服务器错误", callback, response.code());
                }
            }
        });
        return call;
    }

    /**
     * 同步的POST方法
     */
    public String requestPostSync(String urlStr, String content, int desType) {
        try {
            // 创建一个请求实体对象 RequestBody
            RequestBody body = RequestBody.create(JSON, content);
            // 创建一个请求
            Request request = buildHeaders(desType).url(urlStr).post(body).build();
            // 创建一个Call
            Call call = client.newCall(request);
            // 发送请求
            Response response = call.execute();
            LogUtils.d(TAG, "--HTTP----requestPostBySyn---URL--:" + urlStr);
            LogUtils.d(TAG, "--HTTP----requestPostBySyn---Code--:" + response.code());
            if (response.isSuccessful()) {
                String result = response.body().string();
                LogUtils.d(TAG, "response --Success syn--->" + result);
                return result;
            }
            response.close();
        } catch (Exception e) {
            LogUtils.i(TAG, "------requestPostBySyn-----" + e.toString());
        }
        return null;
    }

    /**
     * Token choice, for example: desType 1 with userToken "abc" sends "abc"; desType 1 before
     * login, with userToken still empty, sends defaultToken; any other desType always sends
     * defaultToken. Each call makes a fresh builder, so every header appears once.
     */
    private Request.Builder buildHeaders(int desType) {
        Request.Builder builder = new Request.Builder();
        builder.addHeader("Connection", "keep-alive"); // 长连接
        if (desType == 1) {
            builder.addHeader("token", TextUtils.isEmpty(userToken) ? defaultToken : userToken);
        } else {
            builder.addHeader("token", defaultToken);
        }
        builder.addHeader("Date", String.valueOf(timestamp));
        builder.addHeader("Signature", signature);
        builder.addHeader("FileMD5", fileMd5);
        return builder;
    }

    /**
     * 设置Token
     *
     * @param token 如果设置成功登录后的token，请将type设置为1
     * @param type  1 用于登录后的token，其他用于登录前的
     */
    public void setToken(String token, int type) {
        if (type == 1) {
            if (token != null) {
                this.userToken = token;
            }
        } else {
            if (token != null) {
                this.defaultToken = token;
            }
        }
    }

    /**
     * An instance method writing a static field, so the change affects every later asynchronous
     * POST.
     */
    public void setMediaTypeIndex(int mediaTypeIndex) {
        HttpLink.mediaTypeIndex = mediaTypeIndex;
    }

    /**
     * 请求资源
     *
     * @param method   0-GET 1-POST 3-URL
     */

    public <T> Call request(String url, int method, String content, HashMap<String, String> params, int desType, final ReqCallBack<T> callback) {
        // Method codes: 0 is GET with params, 1 is POST with content, 3 is a plain GET of url that
        // ignores desType. Any other code, 2 included, returns null without sending anything or
        // calling back.
        Call call = null;
        switch (method) {
            case 1:
                call = requestPostAsync(url, content, desType, callback);
                break;
            case 0:
                call = requestGetAsync(url, params, desType, callback);
                break;
            case 3:
                call = requestUrlAsync(url, callback);
                break;
        }
        return call;
    }


    /**
     * 上传文件
     */
    public <T> void uploadFile(String url, File file, int desType, final ReqCallBack<T> callback) {
        LogUtils.d(TAG, "--upLoadFile-----url------" + url);
        // The file's bytes form the whole request body, labelled with the multipart type rather
        // than split into form parts.
        RequestBody body = RequestBody.create(MULTIPART, file);
        Request request = buildHeaders(desType).url(url).post(body).build();
        // The copy raises the write timeout to 5000 seconds for large files and keeps the shared
        // client's other settings.
        OkHttpClient client = this.client.newBuilder().writeTimeout(5000L,
                TimeUnit.SECONDS).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.i(TAG, e.toString());
                notifyFailure("上传失败", callback, -1);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (response.isSuccessful()) {
                    String result = response.body().string();
                    LogUtils.i(TAG, "response ----->" + result);
                    T str = (T) result;
                    notifySuccess(str, callback);
                } else {
                    response.close();
                    notifyFailure("上传失败", callback, response.code());
                }
            }
        });
    }

    /**
     * Each map entry becomes one form field. A File is sent as a file part named after the file
     * with no content type, and any other object is sent as its toString(). A null value throws
     * inside the try, which logs it and leaves the callback uncalled.
     */
    public <T> void uploadFiles(String url, HashMap<String, Object> map, int desType, final ReqCallBack<T> callback) {
        try {

            // 创建MultipartBody.Builder，用于添加请求的数据
            MultipartBody.Builder builder = new MultipartBody.Builder();

            builder.setType(MultipartBody.FORM); //设置类型

            for (String key : map.keySet()) {
                Object object = map.get(key);
                if (!(object instanceof File)) {
                    builder.addFormDataPart(key, object.toString());
                } else {
                    File file = (File) object;
                    builder.addFormDataPart(key, file.getName(), RequestBody.create(null, file));
                }
            }

            MultipartBody requestBody = builder.build();

            Request request = buildHeaders(desType).url(url).post(requestBody).build();
            // Only this upload's client copy gets a 60-second write timeout.
            OkHttpClient client = this.client.newBuilder().writeTimeout(60L,
                    TimeUnit.SECONDS).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    LogUtils.i(TAG, e.toString());
                    notifyFailure("上传失败", callback, -1);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {


                    if (response.isSuccessful()) {
                        String result = response.body().string();
                        LogUtils.i(TAG, "response ----->" + result);
                        T str = (T) result;
                        notifySuccess(str, callback);
                    } else {
                        response.close();
                        notifyFailure("上传失败", callback, response.code());
                    }
                }
            });
        } catch (Exception e) {
            LogUtils.i(TAG, e.toString());
        }
    }

    /**
     * 下载文件,下载前去检查是否存在文件，如果存在，则直接返回
     */
    public <T> void downloadFile(String url, String localPath, final ReqCallBack<T> callback) {
        // Any existing file at localPath, even an empty one, counts as already downloaded and is
        // returned as the result. The request goes out without buildHeaders, so it carries no
        // token or signature headers.
        final File localFile = new File(localPath, "");
        if (localFile.exists()) {
            notifySuccess((T) localFile, callback);
            return;
        }

        Request request = new Request.Builder().url(url).build();
        final OkHttpClient okHttpClient = client;

        okHttpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.i(TAG, e.toString());
                notifyFailure("下载失败", callback, -1);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buffer = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                try {
                    // An error status is a failed download: its body is no file to keep.
                    if (!response.isSuccessful()) {
                        response.close();
                        throw new IOException("HTTP " + response.code());
                    }
                    // contentLength() is -1 when the server sends no length, so this value is for
                    // logging only.
                    LogUtils.i(TAG, "total------>" + response.body().contentLength());
                    is = response.body().byteStream();
                    fos = new FileOutputStream(localFile);
                    long sum = 0;
                    // Copies 2048 bytes at a time; sum is the running total of bytes written,
                    // logged after each chunk.
                    while ((len = is.read(buffer)) != -1) {
                        sum += len;
                        fos.write(buffer, 0, len);
                        LogUtils.i(TAG, "current------>" + sum);
                    }
                    fos.flush();
                    notifySuccess((T) localFile, callback);

                } catch (IOException e) {
                    LogUtils.i(TAG, e.toString());
                    // A partly written file is no download: removed, so that the next call fetches it again.
                    localFile.delete();
                    // The code passed on is the HTTP status: a 404 arrives as 404, but a stream
                    // error after a 200 is reported as 200.
                    notifyFailure("下载失败", callback, response.code());
                } finally {
                    // Both streams are closed on every path, and a close error is only logged so
                    // it cannot replace the result already sent.
                    try {
                        if (is != null)
                            is.close();
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                        LogUtils.i(TAG, e.toString());

                    }
                }

            }
        });
    }

    /**
     * Posts the delivery to the main thread; a null callback is skipped there, so callers may pass
     * null to send without waiting for a result.
     */
    private <T> void notifySuccess(final T data, final ReqCallBack<T> callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onReqSuccess(data);
                }
            }
        });
    }

    private <T> void notifyFailure(final String message, final ReqCallBack<T> callback, final int errorCode) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onReqFailed(message, errorCode);
                }
            }
        });
    }


    /**
     * HttpLink invokes both methods on the main thread. code is the HTTP status, or -1 when no
     * response arrived.
     */
    public interface ReqCallBack<T> {
        /**
         * 响应成功
         */
        void onReqSuccess(T data);

        /**
         * 响应失败
         */
        void onReqFailed(String errorMsg, int code);
    }


}
