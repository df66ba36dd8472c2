/*
 * Runs the app's entry screen. On first launch without WiFi it asks before downloading resources,
 * and the process is killed if the user declines. It then initializes the region SDK with the
 * server address, secret key and app version, and listens for an access result. On success, the
 * access token is sent through the network plugin's "Login.gateway" request on a background
 * thread. A "true" reply yields session, staff and phone values that either open a template or,
 * after a new intent, are pushed into the current web view. SDK errors go to a handler that logs
 * them.
 */
package cn.evberia.shanxi.wosaleapp.region;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import cn.evberia.shanxi.wosaleapp.R;

import com.ai.ipu.basic.string.EscapeUnescape;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.impl.DataMap;
import com.velmero.BRegionSDKManager;
import com.sylaza.mobile.app.AppRecord;
import com.sylaza.mobile.app.MobileUtil;
import com.sylaza.mobile.frame.activity.TemplateMainActivity;
import com.sylaza.mobile.frame.config.MobileConfig;
import com.sylaza.mobile.func.MobileNetWork;
import com.sylaza.mobile.ui.comp.dialog.ConfirmBlockDialog;
import com.sylaza.mobile.ui.view.FlipperLayout;
import com.sylaza.mobile.util.Messages;

import java.util.HashMap;
import java.util.Objects;

/**
 *
 * @function B域接口
 */
public class BRegionManagerActivity extends TemplateMainActivity {
    /**
     * Set true by the first back press on the Login view and reset after 2500 ms; a second press
     * inside that window kills the process.
     */
    private boolean is2CallBack = false;
    private String TAG = BRegionManagerActivity.class.getSimpleName();
    // 应用标识
    private String appId = "YOUR_APP_ID";
    // 加密串
    private String secretKey = "YOUR_SECRET_KEY";
    private BRegionSDKManager regionSDKManager;
    /**
     * Chooses how a login result is delivered: false opens a template, true calls gatewayMessage
     * in the current web view.
     */
    private boolean isOnNewIntent = false;

    //服务器地址（mobileconfig.xml 的 region_server 可另指）
    private String server_ip = Objects.toString(MobileConfig.getInstance().getConfigValue("region_server"), "http://203.0.113.1:10020");

    //以下是要登录到用户个人操作界面的接口使用的
    private String access_token;
    /**
     * Template opened after login and sent as nextPage; onComplete overwrites it with "index"
     * before the request.
     */
    private String modeID;
    /**
     * Body of the Login.gateway request, holding accessToken, appId and secretKey.
     */
    private IData param;
    private String ret;
    /**
     * Login result with sessionId, staffId, mobilePhone and nextPage; params below is its string
     * form.
     */
    private IData data;
    private String params;
    private MobileNetWork plugin;

    // 了解当前App的版本号需要用到版本名称
    private String versionName;

    /**
     * Repeats onCreate's first-launch WiFi prompt but stops after the superclass setup, with no
     * SDK work.
     */
    public void onCreate1(Bundle savedInstanceState) {
        this.setTheme(R.style.AppTheme);

        // The download prompt applies only on first launch; later launches go straight to the
        // superclass setup.
        if (AppRecord.isFirst(this)) {

            if (MobileUtil.checkWifiActive(this)) {
                super.onCreate(savedInstanceState);
            } else {

                ConfirmBlockDialog dialog = new ConfirmBlockDialog(this,"下载提醒", "即将下载应用资源，连接WiFi将为您节省流量，是否继续下载？");
                dialog.show();

                // The dialog result is read directly after show(); only OK lets the superclass
                // setup run.
                if (dialog.getResult() == ConfirmBlockDialog.Result.OK) {

                    super.onCreate(savedInstanceState);
                } else {
                    Context context = getApplicationContext();
                    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    activityManager.killBackgroundProcesses(context.getPackageName());
                    android.os.Process.killProcess(android.os.Process.myPid());
                }

            }

        } else {


            super.onCreate(savedInstanceState);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {


        // Set before super.onCreate in every branch below.
        this.setTheme(R.style.AppTheme);

        if (AppRecord.isFirst(this)) {

            if (MobileUtil.checkWifiActive(this)) {
                super.onCreate(savedInstanceState);
            } else {

                ConfirmBlockDialog dialog = new ConfirmBlockDialog(this, "下载提醒", "即将下载应用资源，连接WiFi将为您节省流量，是否继续下载？");
                dialog.show();

                if (dialog.getResult() == ConfirmBlockDialog.Result.OK) {

                    super.onCreate(savedInstanceState);
                } else {
                    Context context = getApplicationContext();
                    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    activityManager.killBackgroundProcesses(context.getPackageName());
                    android.os.Process.killProcess(android.os.Process.myPid());
                    // Keeps the SDK setup below from running in the decline branch.
                    return;
                }

            }

        } else {


            super.onCreate(savedInstanceState);
        }


        // If the package lookup fails, the exception is swallowed and versionName stays null when
        // passed to init.
        try {
            //获得包管理器
            PackageManager pm = getPackageManager();
            //获得应用信息
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
            // 版本名称
            if (packageInfo != null) {
                versionName = packageInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        //初始化SDK管理实例
        regionSDKManager = BRegionSDKManager.getInstance();
        // Initialized before the listener is registered and before connect() is called.
        regionSDKManager.init(this, server_ip, secretKey, versionName);
        //调用sdk接口获取返回加密结果
        regionSDKManager.registerAccessStateListener(new BRegionSDKManager.AccessStateListener() {

            @Override
            public void onComplete(final HashMap hashMap) {

                // Logs only the result's keys, not their values.
                Log.e(TAG, "result=" + hashMap.keySet());

                //为判断是否跳转到个人操作界面做的“accessToken"的加密字符串
                access_token = (String) hashMap.get("access_token");
                modeID = (String) hashMap.get("model_code");
                param = new DataMap();
                param.put("accessToken", access_token);
                param.put("appId", appId);
                param.put("secretKey", secretKey);

                Log.e(TAG, "param appId=" + appId);
                //模板标识固定为 "index"
                modeID = "index";
                // The gateway request runs on a new thread that writes the activity fields plugin,
                // ret, data, params and modeID.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            //从工作插件中调用网络中进行数据的请求和获取，并返回结果
                            plugin = getPluginManager().getPlugin(MobileNetWork.class);
                            Log.e(TAG, "----------------param appId=" + appId);
                            // A null plugin or a null ret makes the next lines throw, and the
                            // catch below then opens "index".
                            ret = plugin.dataRequest("Login.gateway", param);
                            Log.e(TAG, "ret length=" + ret.length());
                            IData req = new DataMap(ret);
                            // Only the exact string "true" counts as success.
                            if ("true".equals(req.getString("result"))) {
                                String sessionId = req.getString("sessionId");
                                String staffId = req.getString("staffId");
                                String mobilePhone = req.getString("mobilePhone");
                                data = new DataMap();
                                data.put("sessionId", sessionId);
                                data.put("staffId", staffId);
                                data.put("mobilePhone", mobilePhone);

                                // Falls back to "index" when the template name is null or empty.
                                if (modeID == null || "".equals(modeID)) {
                                    modeID = "index";
                                }

                                data.put("nextPage", modeID);
                                params = data.toString();
                                Log.e(TAG, "params nextPage=" + modeID);

                                // First delivery caches params in memory under "unionLogin", then
                                // opens the template with them.
                                if (isOnNewIntent == false) {
                                    getWadeMobileClient().execute("setMemoryCache", new Object[]{"unionLogin", params});//保存参数到内存
                                    getWadeMobileClient().execute("openTemplate", new Object[]{modeID, params, false});
                                } else {
                                    // The script is an immediately called function. params is
                                    // escaped before going into the single-quoted literal, and the
                                    // script unescapes it before passing it to gatewayMessage.
                                    String callback = "(function(msg){gatewayMessage(unescape(msg));})";
                                    callback += "('" + EscapeUnescape.escape(params) + "')";
                                    getCurrentWebView().executeJs(callback);
                                }

                            } else {
                                // A failed login still opens "index" with whatever params holds,
                                // which is null unless an earlier login succeeded.
                                getWadeMobileClient().execute("openTemplate", new Object[]{"index", params, false});
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any exception in the request or parsing also falls back to the
                            // "index" template.
                            getWadeMobileClient().execute("openTemplate", new Object[]{"index", params, false});
                        }
                    }
                }).start();
            }

            @Override
            public void onError(int resultCode, String des) {
                // Stores the code and description in fields so the handler can log them; 200 is
                // RESULT_ERROR.
                code = resultCode;
                desStr = des;
                Log.e(TAG, "code=" + code + ";des=" + des);
                handler.sendEmptyMessage(200);
            }
        });
        //连接
        regionSDKManager.connect();

        // Cleared at the end of onCreate; only onNewIntent sets it to true.
        isOnNewIntent = false;

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Set before reconnecting so the next onComplete sends its result to the current web view
        // instead of opening a template.
        isOnNewIntent = true;
        // Hands the new intent to the SDK before connecting again.
        regionSDKManager.setData(intent);
        regionSDKManager.connect();
    }

    /**
     * Message codes for the handler; onError sends 200.
     */
    final int RESULT_SUCCESS = 100;
    final int RESULT_ERROR = 200;

    private int code;
    private String desStr;
    /**
     * Logged in the RESULT_SUCCESS case; the onComplete parameter with the same name is a separate
     * local.
     */
    private HashMap hashMap;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed only when a flipper layout exists; otherwise false lets the
        // event go on.
        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            FlipperLayout flipperLayout = this.getFlipperLayout();
            if (flipperLayout != null) {
                Object viewTag = flipperLayout.getCurrView().getTag();
                Log.d("viewTag","viewTag: "+viewTag.toString());
                if ("Login".equals(viewTag)) {
                    if (!is2CallBack) {
                        is2CallBack = true;
                        Toast.makeText(BRegionManagerActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                        // Clears the flag after 2500 ms, so the next press starts a new
                        // double-press window.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                is2CallBack = false;
                            }
                        }, 2500);

                    } else {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }

                } else if ("Main".equals(viewTag)) {
                    // On the Main view the app closes only after confirming with CONFIRM_CLOSE;
                    // other views consume the key and do nothing.
                    this.getWadeMobileClient().shutdownByConfirm(Messages.CONFIRM_CLOSE);
                }
                return ret;
            }
        }
        return false;
    }

    /**
     * Made with the no-argument constructor during field initialization, so it runs on the thread
     * that created the activity.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case RESULT_SUCCESS:
                    // Puts each map entry on its own log line by replacing commas with newlines.
                    Log.e(TAG, hashMap.toString().replace(",", "\n"));
                    break;
                case RESULT_ERROR:
                    Log.e(TAG, "resultCode="+code+";des="+desStr);
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Keeps the default behavior of the superclass.
        super.onBackPressed();
    }
}
