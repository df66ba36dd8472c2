/*
 * Exchanges an authentication code, passed in by a launching app, for an access token and reports
 * the outcome to one registered listener. A single shared instance is configured by init, which
 * stores the Activity, server address, secret key and client version. registerAccessStateListener
 * then reads that Activity's intent: it decodes the Base64 "info" extra, checks its app id against
 * the manifest meta-data, and prepares the signature and request URL. connect then posts the
 * collected fields to the server. The result map is shared between parsing and the response
 * callback: it carries the extra info fields plus ret, msg and access_token.
 */
package com.velmero;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.velmero.network.HttpTask;
import com.velmero.network.HttpUtils;
import com.velmero.utils.AnalysisUtils;
import com.velmero.utils.SignatureUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * sdk对UC AccessToken 统一方法
 * 
 */
public class BRegionSDKManager {
    private static final int ERROR_INIT = -1;
    private static final int ERROR_FAIL = -2;
    private static final int ERROR_CATCH = -3;
    private String TAG = BRegionSDKManager.class.getSimpleName();
    private Activity ctx;
    private String secret_key;
    /**
     * Static, so getAppId returns the value from the most recently parsed intent, and null before
     * any intent has been parsed.
     */
    private static String app_id;
    private String client_version;
    private String authenticationCode;//UC认证码
    private String signature;//当前APP签名
    private String PLATFORM = "/bomp/auth/get_access_token";// 请求路径
    private String server_ip;
    private String package_name;
    /**
     * One map reused across calls; onComplete receives this same instance, not a copy.
     */
    private HashMap<String, Object> result = new HashMap<>();
    private Map<String, Object> map;
    static BRegionSDKManager manager;
    AccessStateListener mAccessStateListener;

    public String getAppId() {
        return app_id;
    }

    /**
     * 回调监听
     */
    public interface AccessStateListener {
        /**
         * @param info 返回结果数据，包含access_token
         */
        void onComplete(HashMap info);

        /**
         * @param msg 返回错误信息
         */
        void onError(int type, final String msg);
    }

    /**
     * The instance is created on the first call and returned on every later call; init must be run
     * on it before a listener is registered, because ctx is set only there.
     */
    public static BRegionSDKManager getInstance() {
        if (manager == null) {
            manager = new BRegionSDKManager();
        }
        return manager;
    }

    /**
     * 初始化sdk
     *
     * @param context    上下文对象
     * @param http       服务器地址
     * @param secret_key
     */
    public void init(Context context, String http, String secret_key, String client_version) {

        if (manager == null) {
            throw new IllegalStateException("出错了，请调用UMSDKManager.getInstance().init(Context)方法！");
        }
        if (context == null) {
            throw new IllegalArgumentException("出错了，参数Context不能为空！");
        }
        if (TextUtils.isEmpty(http)) {
            throw new IllegalArgumentException("出错了，参数http不能为空！");
        }
        if ((secret_key == null)) {
            throw new IllegalArgumentException("出错了，参数secretKy不能为空！");
        }
        if (TextUtils.isEmpty(client_version)) {
            throw new IllegalArgumentException("出错了，客户端版本不能为空！");
        }
        // Only an Activity works here, since ctx is later used for getIntent and runOnUiThread.
        if (!(context instanceof Activity)) {
            throw new IllegalArgumentException("出错了，参数类型必须是Activity的Context！");
        }
        this.client_version = client_version;
        this.ctx = (Activity) context;
        this.secret_key = secret_key;
        this.server_ip = http;
    }

    /**
     * @param intent 设置接收到的BUP intent
     */
    public void setData(Intent intent) {
        initData(intent);
    }

    /**
     * The first failed check is reported through setError and no later checks run; only a full
     * pass sets signature and completes PLATFORM.
     */
    void initData(Intent intent) {
        String s = intent.getStringExtra("info");
        if (s == null) {
            setError(ERROR_INIT, "非法进入");
        } else {
            // The decoded bytes are turned into text with the platform default charset.
            String data = new String(Base64.decode(s, Base64.DEFAULT));
            map = (Map) AnalysisUtils.getValue(data);
            // The three id fields are copied and then removed, so the result passed to onComplete
            // keeps only the extra fields; e.g. info {app_id, bundle_id, authentication_code,
            // user} leaves result {user}.
            result.putAll(map);
            result.remove("authentication_code");
            result.remove("app_id");
            result.remove("bundle_id");
            package_name = (String) map.get("bundle_id");
            authenticationCode = (String) map.get("authentication_code");
            app_id = (String) map.get("app_id");
            //检查AndroidManifest.xml中的app_id，判断是否合法
            String appid = "";
            // If the meta-data key BRegionAPPID is absent, appid stays empty and the local appid
            // check below reports it. A lookup failure reports an error but still falls through to
            // the checks, so the listener can get two errors.
            try {
                ApplicationInfo appInfo = ctx.getPackageManager()
                        .getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
                if (appInfo.metaData != null) {
                    appid = appInfo.metaData.getString("BRegionAPPID");
                }
            } catch (PackageManager.NameNotFoundException e) {
                setError(ERROR_INIT, "操作非法,读取本地appid非法！");
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(package_name)) {
                setError(ERROR_INIT, "操作非法,应用包名不正确！");
            } else if (TextUtils.isEmpty(appid)) {
                setError(ERROR_INIT, "操作非法,本地appid不正确！");
            } else if (TextUtils.isEmpty(app_id)) {
                setError(ERROR_INIT, "操作非法,应用appid不正确！");
            } else if (!TextUtils.equals(appid, app_id)) {
                setError(ERROR_INIT, "操作非法,appid验证失败！");
            } else if (TextUtils.isEmpty(authenticationCode)) {
                setError(ERROR_INIT, "操作非法,认证代码有误！");
            } else {
                signature = SignatureUtils.parseSignature(ctx, package_name);
                // A blank value or the literal "signature" is kept as is; any other value is
                // URL-encoded as UTF-8 before it is sent.
                if (!TextUtils.isEmpty(signature) && !signature.equals("signature")) {
                    try {
                        signature = URLEncoder.encode(signature, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                if (!PLATFORM.contains(server_ip)) {
                    PLATFORM = server_ip + PLATFORM;
                }
            }
        }
    }

    /**
     * Errors are dropped when no listener is set, so they are only seen if registration comes
     * before parsing.
     */
    void setError(int type, String error) {
        if (mAccessStateListener != null) {
            mAccessStateListener.onError(type, error);
        }
    }

    /**
     * 访问互联网,根据认证码获取accessToken
     */
    void httpClient() {
        // The request is built and sent only when clientCheck returns 0.
        int type = clientCheck();
        if (type == 0) {
            HashMap<String, String> body = new HashMap<>();
            body.put("code", authenticationCode);
            body.put("app_id", app_id);
            body.put("secret_key", secret_key);
            body.put("client_type", "Android");
            body.put("bundle_id", package_name);
            body.put("client_version", client_version);
            body.put("signature", signature);
            HashMap<String, String> header = new HashMap<>();
            // Fields come from init and the last successful initData; if parsing failed, some of
            // them may still be null.
            HttpUtils.RequestData data = HttpUtils.simplePostData(PLATFORM, body, header);
            HttpTask task = new HttpTask(new HttpTask.TaskResultListener() {
                @Override
                public void result(HttpUtils.ResposneBundle bundle) {
                    // A response with no usable token is reported through onError with the
                    // server's ret and msg. Otherwise ret, msg and the token are added to the
                    // shared result. This branch does not switch threads, unlike failed.
                    if (mAccessStateListener != null) {
                        try {
                            JSONObject json = new JSONObject(bundle.getContent());
                            int ret = json.getInt("ret");
                            String msg = "";
                            if (json.has("msg")) {
                                msg = json.getString("msg");
                            }
                            String access_token = null;
                            if (json.has("access_token")) {
                                access_token = json.getString("access_token");
                            }
                            // An empty token string counts as a failure, the same as a missing
                            // one.
                            if (TextUtils.isEmpty(access_token)) {
                                mAccessStateListener.onError(ret, msg);
                            } else {
                                result.put("ret", ret);
                                result.put("msg", msg);
                                result.put("access_token", access_token);
                                mAccessStateListener.onComplete(result);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A missing "ret" key makes getInt throw, so it lands here with
                            // ERROR_CATCH, as malformed JSON does.
                            mAccessStateListener.onError(ERROR_CATCH, "数据解析错误");
                        }
                    }
                }

                @Override
                public void failed(String body) {
                    if (mAccessStateListener != null) {
                        // Network failures are delivered on the Activity's UI thread.
                        ctx.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mAccessStateListener.onError(ERROR_FAIL, "网络错误！");
                            }
                        });
                    }
                }
            });
            task.execute(data);
        }

    }

    /**
     * 注册监听，并用当前Activity的intent初始化数据
     */
    public void registerAccessStateListener(AccessStateListener accessStateListener) {
        // Registering also re-parses the Activity's current intent, so it must come after init.
        // Passing null just clears the listener and parses nothing.
        mAccessStateListener = accessStateListener;
        if (mAccessStateListener != null) {
            Intent in = ctx.getIntent();
            if (in != null) {
                initData(in);
            }
        }
    }

    /**
     * This does nothing without a listener, so the token request only runs after registration has
     * parsed the intent.
     */
    public void connect() {
        if (mAccessStateListener != null) {
            httpClient();
        }
    }

    /**
     * 解绑监听
     */
    public void unRegisterAccessStateListener() {
        mAccessStateListener = null;
    }

    private int clientCheck() {
        return 0;
    }

    public static void backToBUP(Context context) {
        try {
            Uri uri = Uri.parse("region://main.app");
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.setData(uri);
            PackageManager packageManager = context.getPackageManager();
            ComponentName componentName = intent.resolveActivity(packageManager);
            if (componentName != null) {
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public SSLSocketFactory getCustomizedSSLSocketFactory() {
        if (factory == null) {
            initCustomizedSSLSocketFactory();
        }
        return null;
    }

    private SSLSocketFactory factory;

    private void initCustomizedSSLSocketFactory() {
    }
}
