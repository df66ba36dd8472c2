/*
 * Hosts a NetWebView that fills a linear layout and loads the configured remote URL on create. It
 * then runs a license check, but only when the current time in milliseconds is divisible by 19.
 * The check copies two bundled libraries into the app's files directory and compares their MD5
 * digests with fixed values. It loads a DataSafe class from them, caches it in a static field,
 * decodes the license and ends the process on any mismatch or failure. Load errors are reported
 * through alerts and a blocking dialog, and back presses go to a close confirmation.
 */
package com.sylaza.mobile.frame.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.sylaza.mobile.app.MobileOperation;
import com.sylaza.mobile.common.MobileLog;
import com.sylaza.mobile.frame.WadeMobileActivity;
import com.sylaza.mobile.frame.WadeWebView;
import com.sylaza.mobile.frame.config.MobileConfig;
import com.sylaza.mobile.frame.net.NetWebView;
import com.sylaza.mobile.ui.comp.dialog.ConfirmBlockDialog;
import com.sylaza.mobile.ui.helper.HintHelper;
import com.sylaza.mobile.ui.helper.LayoutHelper;
import com.sylaza.mobile.ui.layout.ConstantParams;
import com.sylaza.mobile.util.CpuArchitecture;
import com.sylaza.mobile.util.Messages;
import com.sylaza.mobile.util.cipher.MD5;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Method;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 加载远程url的Activity
 */
public class NetMobileActivity extends WadeMobileActivity {		
	
	/**
	 * Cached across instances so later sampled checks skip copying, hashing and class loading;
	 * null until a check first loads it.
	 */
	private static Class<?> dataSafeClass;
	
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			}
		}
	};
	
	@Override
	protected ViewGroup createContentView() {
		// Assigns the inherited mainLayout and wadeWebView fields, which getCurrentWebView and
		// loadHomePage then use.
		mainLayout = LayoutHelper.createLinearLayout(this);
		wadeWebView = new NetWebView(this);
		wadeWebView.setLayoutParams(ConstantParams
				.getFillParams(LinearLayout.LayoutParams.class));
		mainLayout.addView(wadeWebView);
		return mainLayout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A failed home page load goes to error() instead of aborting onCreate, so the license
		// check below still runs.
		try {
			loadHomePage();
		} catch (Exception e) {
			this.error(e);
		}
		
		// 随机抽查许可证：校验库文件后通过DataSafe解码license并核对应用名、包名与有效期
		try
		{
			if( ((System.currentTimeMillis())) % 19 == 0 )
			{
				Context context = this.getApplicationContext();
				String outpath = "libs";
				
				File filePath = new File(context.getFilesDir(), outpath);
				File dexFile = new File(filePath, "libenv.so.jar");
				
				// Names the subdirectory for libDataSafe.so, giving files/libs/1/libDataSafe.so,
				// which is also the class loader's native library path.
				String type = "1";
				
				MobileLog.d("yb", type );
				
				if( NetMobileActivity.dataSafeClass == null )
				{
					synchronized( Object.class )
					{
						// The inner null test repeats because another thread may have loaded the
						// class while this one waited for the lock.
						if( NetMobileActivity.dataSafeClass == null )
						{
							// The copied jar must match the single expected digest; a mismatch
							// throws, and the catch below turns that into process exit.
							CpuArchitecture.copyAssetsLib(context, "libenv.so", "libenv.so.jar" );
							String libMd5   = MD5.hexDigestByFile( dexFile );
							
							String libMd5OK = "691b7f3d6b524266f64b977cef9d07bd";
							
							if( !libMd5OK.equals( libMd5 ) )
								throw new RuntimeException( "libenv" );
							
							File libFile = new File(filePath, type + File.separator + "libDataSafe.so");
							String dexOutputPath = filePath.getAbsolutePath();
							CpuArchitecture.copyAssetsLib(context, "libDataSafe.so", type + File.separator + "libDataSafe.so" );
							
							// The native library may match any one of the accepted digests; no
							// match throws "libFile".
							libMd5    = MD5.hexDigestByFile( libFile );	
							String[] libMd5DS = {						
									"7b587b512c39e9b4378645a228771e21",
									"603a68b849920a17c1f9d137a4cb8881",
									"741c2ed28ee04f2bd2e6afec296378ad",
									"3b0677ae21eeb28fa1e6f7324d404d75",
									"a23ff5a419bf07e316808a131d4f5329",
									"a54ae2a3e9ecbff3a43e0d4c6531d996",
									"53e2e8898327628c404e93b084d1ed6f"
							};
							
							boolean match = false;
							
							for( String str: libMd5DS ) {
								if( str.equals( libMd5 ) ) {
									match = true;
									break;
								}
							}
							
							if( !match )
								throw new RuntimeException( "libFile" );
							
							// Loads dex code from the verified jar, writes optimized output into
							// files/libs, searches native code in files/libs/1, and delegates to
							// the app's class loader.
							DexClassLoader classLoader = new DexClassLoader( dexFile.getAbsolutePath(),
					                dexOutputPath, libFile.getParent(),
					                context.getClassLoader());
							
							dataSafeClass = classLoader.loadClass( "com.sylaza.mobile.safe.DataSafe" );
						}
					}				
				}
				
				// Reflection is needed because DataSafe exists only in the dynamically loaded jar;
				// newInstance requires a public no-argument constructor.
				Object dataSafe = dataSafeClass.newInstance();
				
				Method decodeMethod  = dataSafeClass.getMethod("decodeLicense", String.class, String.class );    
				String data = MobileConfig.getInstance().getConfigValue("license");
				// The license value must hold two "@@"-separated parts for decodeLicense, and the
				// decoded text at least three: app name, package name and a yyyyMMdd expiry; fewer
				// parts throw an index exception, handled like a failed check.
				String[] sData = data.split( "@@" );				
				data  = decodeMethod.invoke( dataSafe, sData[0], sData[1] ).toString();
				
				String[] strList = data.split( "@@" );	
				String appname  = strList[0];				
				String packname = strList[1];	 
				String timeStr  = strList[2];
				
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
				Date   tE = sdf.parse( timeStr );
				
				String appname_now  = context.getPackageManager().getApplicationLabel( context.getApplicationInfo() ).toString();			
				String packname_now = context.getPackageName();	  
				
				Date   tN = new Date();
				
				// tE is the start of the expiry day and tN must be strictly before it, so the
				// license stops working as that day begins; a label or package mismatch also kills
				// the process.
				if( !appname.equals( appname_now ) || !packname.equals( packname_now ) || !tN.before( tE ) )
				{
				    MobileLog.e( "LicenseVerifyError", "Permissions overtime, please re-authorization! ! ! !" );		
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(0);
				}				
			}
		}
		catch(Exception e)
		{
			// Every failure here, such as a missing license value, a digest mismatch or a parse
			// error, ends the process just like an invalid license.
			MobileLog.e( "LicenseVerifyError", "LicenseVerifyErrorException! ! ! !" );
			e.printStackTrace();
			
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		}		
	}

	/**
	 * Sends message 0 first; socket timeouts get the connection-failure alert, other errors a hint
	 * with the message plus a log entry.
	 */
	protected void error(Exception e) {
		handler.sendEmptyMessage(0);
		if (e instanceof SocketTimeoutException) {
			getWadeMobileClient().alert(Messages.CONN_SERVER_FAILED, "close", new Object[]{false});
		} else {
			HintHelper.alert(NetMobileActivity.this, e.getMessage());
			MobileLog.e(TAG, e.getMessage(), e);
		}
	}
	
	/**
	 * 加载资源异常处理。
	 */
	public void loadingError(final NetWebView webView, int errorCode,
			String description, String failingUrl) {
            // WebView and dialog calls must run on the UI thread; the page is replaced with a
            // fixed error heading before the dialog appears.
            runOnUiThread(new Runnable(){
                  public void run(){
            	 webView.getSettings().setDefaultTextEncodingName("UTF-8");
        	     webView.loadData("<h1>资源加载异常</h1>", "text/html; charset=UTF-8",  "UTF-8");
                	 ConfirmBlockDialog dialog = new ConfirmBlockDialog
         					( NetMobileActivity.this, "异常", 
         							"资源加载异常，请检查网络与防火墙设置。即将退出应用……", "确定", null );	
         			
         		    dialog.show();
                    
         			// The result is read straight after show(), so the app exits only if show()
         			// has already produced OK.
         			if(  dialog.getResult() == ConfirmBlockDialog.Result.OK )
         				MobileOperation.exitApp();
                 }
            });
			
	}

	/**
	 * 加载应用首页。
	 * 
	 */
	protected void loadHomePage() {
		// Exceptions from reading the URL or loading it propagate to the catch in onCreate.
		String url = MobileConfig.getInstance().getRemoteUrl();
		getCurrentWebView().loadRemoteUrl(url);
	}

	@Override
	public void onBackPressed() {
		// Replaces the default back behaviour with a close confirmation.
		getWadeMobileClient().shutdownByConfirm(Messages.CONFIRM_CLOSE);
	}
	/**
	 * 执行脚本
	 */
	public void executeJs(String script)
	{
		WadeWebView view = this.getCurrentWebView();
		// Does nothing when there is no current web view.
		if( view != null )
			view.executeJs( script );
			
	}
	/**
	 * 执行WadeMobileSet与WadeMobile的返回键回调函数
	 * 
	 */
	public void executeJsBackFunction()
	{
		// Asks each WadeMobileSet entry whose key contains "_WadeMobileSet_Key_", has
		// onMobileBackPressed and cannot be removed, stopping at the first one that returns true.
		// WadeMobile.onMobileBackPressed is called only if none handled it, and paramObj.message
		// holds the key of the entry asked.
		executeJs( "\tvar returnValue = false; var paramObj = {'message' : null }; if( window.WadeMobileSet != undefined ) "
				+ ""
				+ "for(var key in window.WadeMobileSet) {"
				+ "" 
				+ "  if( !returnValue &&"
				+ " window.WadeMobileSet[key] != undefined &&"
				+ " key.indexOf('_WadeMobileSet_Key_') != -1 ) {"
				+ "" 
				+ "  if( window.WadeMobileSet[key].onMobileBackPressed != undefined "
				+ " && ! window.WadeMobileSet[key].canRemoved() ) {"
				+ "paramObj.message = key; returnValue = window.WadeMobileSet[key].onMobileBackPressed(paramObj);"
				+ "}" 
				+ "     }"
				+ " };"
				+ "  if( !returnValue && window.WadeMobile != undefined && window.WadeMobile.onMobileBackPressed != undefined ) returnValue = WadeMobile.onMobileBackPressed(paramObj); "
				+ "paramObj = null;" );
	}
}
