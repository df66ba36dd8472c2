package com.ai.wosale.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import com.sylaza.mobile.frame.WadeWebView;
import com.sylaza.mobile.frame.template.TemplateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubserver.VersionServer;

/**
 * The program's start (README "Start the program"): does the host's part. Starts the version/update
 * server stand-in on 127.0.0.1 with resource version 1.0 and the template pages of
 * src/test/resources/template, launches MainActivity under Robolectric, idles the main looper and
 * prints what the screen shows and whether the page's file is there (with its title); then sends each
 * page call of the file named by -Dcalls (one a line: action and its JSON array arguments) through the
 * page bridge and prints the JavaScript sent back, or that nothing came back.
 * -Dversion sets the server's client version (default: the app's, 1.0); -Dfirst=true starts as a
 * first launch, whose download prompt the host answers with OK.
 * Not a suite test: run only by name (mvn test -Dtest=StartProgram).
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {

	@Test
	public void start() throws Exception {
		// Port 0 picks a free port. A -Dversion other than 1.0 makes the start show the update
		// dialog.
		VersionServer server = new VersionServer(0, System.getProperty("version", "1.0"));
		server.resVersion = "1.0";
		server.pages = new File("src/test/resources/template");
		server.pointConfig();
		System.out.println("version server: " + server.url("/mobile") + " (clientVersion " + server.clientVersion + ", resVersion " + server.resVersion + ")");
		// Without -Dfirst, LAUNCHED is stored so no prompt appears. With it, the OK tap is posted
		// before setup because the prompt blocks inside create.
		if (!Boolean.getBoolean("first")) {
			RuntimeEnvironment.getApplication().getSharedPreferences("APP_RECORD", 0).edit().putString("LAUNCHED", "true").commit();
		} else {
			new Handler(Looper.getMainLooper()).post(() -> {
				printDialog();
				ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				System.out.println("  -> OK");
			});
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Ends on a page, or on a showing dialog other than a ProgressDialog. A progress dialog is
		// still mid-download, not a final screen.
		MainActivityTest.await(() -> activity.getFlipperLayout().getCurrView() != null
				|| ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		Object tag = activity.getFlipperLayout().getCurrView() == null ? null : activity.getFlipperLayout().getCurrView().getTag();
		ShadowWebView page = shadowOf(activity.getCurrentWebView());
		System.out.println("view tag: " + tag);
		System.out.println("webview url: " + page.getLastLoadedUrl());
		if (tag != null) {
			File file = TemplateManager.getTemplateFile(tag.toString());
			// If the file has no title, replaceAll finds no match and the whole file is printed.
			System.out.println("page file: " + (file.exists() ? "present, title: "
					+ new String(Files.readAllBytes(file.toPath()), "UTF-8").replaceAll("(?s).*<title>(.*)</title>.*", "$1") : "missing"));
		}
		printDialog();
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		String calls = System.getProperty("calls");
		if (calls != null) {
			WadeWebView.Bridge bridge = (WadeWebView.Bridge) page.getJavascriptInterface(WadeWebView.BRIDGE_NAME);
			for (String line : Files.readAllLines(Paths.get(calls))) {
				// The limit of 2 splits only at the first whitespace run, so JSON arguments with
				// spaces stay whole. A call with no arguments gets "[]".
				String[] call = line.trim().split("\\s+", 2);
				if (call[0].isEmpty() || call[0].startsWith("#")) {
					continue;
				}
				// Compared by reference, not equals. A new evaluation with the same text still
				// counts, and after the roughly 5 s wait an unchanged object means nothing came
				// back.
				String before = page.getLastEvaluatedJavascript();
				System.out.println("call: " + line.trim());
				bridge.execute(call[0], call.length > 1 ? call[1] : "[]", "callback", "error");
				MainActivityTest.await(() -> page.getLastEvaluatedJavascript() != before);
				String js = page.getLastEvaluatedJavascript();
				System.out.println(js != before ? "  js: " + js : "  nothing came back");
			}
		}
		server.stop();
	}

	private static void printDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
		}
	}
}
