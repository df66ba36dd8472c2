package com.sylaza.mobile.frame.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.sylaza.mobile.app.MobileAppInfo;
import com.sylaza.mobile.common.MobileThread;
import com.sylaza.mobile.frame.WadeMobileActivity;
import com.sylaza.mobile.frame.config.MobileConfig;
import com.sylaza.mobile.frame.template.TemplateManager;
import com.sylaza.mobile.frame.template.TemplateWebView;
import com.sylaza.mobile.ui.helper.HintHelper;
import com.sylaza.mobile.ui.helper.LayoutHelper;
import com.sylaza.mobile.ui.layout.ConstantParams;
import com.sylaza.mobile.ui.view.FlipperLayout;
import com.sylaza.mobile.util.Messages;
import com.valvalio.common.data.IData;

import java.net.SocketTimeoutException;

/**
 * 模板应用的主 Activity：切换布局中放模板 WebView；启动时在后台线程查询版本，
 * 版本与本应用不同则 updateClient，否则打开首页模板（配置项 home_page）
 */
public abstract class TemplateMainActivity extends WadeMobileActivity {

	protected TemplateWebView templateWebView;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initBasePath();
		new MobileThread(TemplateMainActivity.class.getName()) {
			@Override
			protected void execute() throws Exception {
				final IData versions = getVersion();
				runOnUiThread(new Runnable() {
					public void run() {
						checkVersion(versions);
					}
				});
			}

			@Override
			protected void error(final Exception e) {
				runOnUiThread(new Runnable() {
					public void run() {
						TemplateMainActivity.this.error(e);
					}
				});
			}
		}.start();
	}

	@Override
	protected ViewGroup createContentView() {
		mainLayout = LayoutHelper.createLinearLayout(this);
		flipperLayout = new FlipperLayout(this);
		flipperLayout.setLayoutParams(ConstantParams.getFillParams(LinearLayout.LayoutParams.class));
		templateWebView = new TemplateWebView(this);
		templateWebView.setLayoutParams(ConstantParams.getFillParams(FrameLayout.LayoutParams.class));
		flipperLayout.addView(templateWebView);
		mainLayout.addView(flipperLayout);
		return mainLayout;
	}

	/** 切换布局中正在显示的模板 WebView */
	@Override
	public TemplateWebView getCurrentWebView() {
		View view = flipperLayout == null ? null : flipperLayout.getCurrView();
		return view instanceof TemplateWebView ? (TemplateWebView) view : templateWebView;
	}

	protected void initBasePath() {
		String basePath = MobileAppInfo.getSdcardAppPath(this);
		TemplateManager.initBasePath(basePath + "/");
	}

	/**
	 * 比较服务端版本与本应用版本名：不同则更新客户端，否则打开首页
	 */
	protected void checkVersion(IData versions) {
		String clientVersion = versions == null ? null : versions.getString("clientVersion");
		String versionName = MobileAppInfo.getInstance(this).getVersionName();
		if (clientVersion != null && !clientVersion.equals(versionName)) {
			updateClient();
		} else {
			openHomePage();
		}
	}

	protected void openHomePage() {
		String homePage = MobileConfig.getInstance().getConfigValue("home_page");
		getWadeMobileClient().execute("openTemplate", new Object[]{homePage, null, false});
	}

	/** 查询服务端版本；返回 null 则不检查 */
	protected IData getVersion() throws Exception {
		return null;
	}

	/** 更新客户端 */
	protected void updateClient() {
	}

	/**
	 * 连接超时提示连接服务器失败，其他异常提示其信息
	 */
	@Override
	protected void error(Exception e) {
		if (e instanceof SocketTimeoutException) {
			getWadeMobileClient().alert(Messages.CONN_SERVER_FAILED, "close", new Object[]{false});
		} else {
			HintHelper.alert(this, e.getMessage());
			e.printStackTrace();
		}
	}
}
