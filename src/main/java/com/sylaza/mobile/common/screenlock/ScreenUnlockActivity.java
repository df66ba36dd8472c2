/*
 * Shows a pattern-lock screen and reports the outcome to the caller through the activity result.
 * If LocusPassWordView verifies the drawn pattern, the activity returns code SCREEN_UNLOCK with
 * the "dataParam" string stored in the "LocusPassword" preferences. The forget button clears the
 * stored pattern and returns SCREEN_UNLOCK_FORGET, echoing the "forgetPageAction" extra it was
 * launched with. A wrong pattern keeps the screen open.
 */
package com.sylaza.mobile.common.screenlock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.sylaza.mobile.R;
import com.sylaza.mobile.common.screenlock.view.LocusPassWordView;

public class ScreenUnlockActivity extends Activity implements LocusPassWordView.OnCompleteListener, View.OnClickListener{
	
	/**
	 * Result codes the caller receives; SetScreenLockActivity uses 1 for setting a pattern.
	 */
	public final static int SCREEN_UNLOCK= 2;
	public final static int SCREEN_UNLOCK_FORGET = 3;
	private LocusPassWordView lockView;
	private String  forgetPageAction;
	private Button forgetBtn;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screenlock_login_layout2);

		lockView = (LocusPassWordView) findViewById(R.id.lock_view);
		forgetBtn= (Button)findViewById(R.id.forget_btn);
		
		lockView.setOnCompleteListener(this);
		forgetBtn.setOnClickListener(this);
		
		// Null when the launching intent has no such extra, and then returned as null.
		forgetPageAction = getIntent().getStringExtra("forgetPageAction");
	}
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.forget_btn) {
				lockView.removePassWord();
				Intent rslt  = new Intent();
				rslt.putExtra("forgetPageAction", forgetPageAction);
				setResult(SCREEN_UNLOCK_FORGET, rslt);
				finish();
			}
		}
	

	@Override
	public void onComplete(String password) {
		if (lockView.verifyPassword(password)) {
			SharedPreferences settings = this.getSharedPreferences("LocusPassword", 0);
			String dataParam = settings.getString("dataParam", "");
			Intent rslt  = new Intent();
			rslt.putExtra("dataParam", dataParam);
			setResult(SCREEN_UNLOCK, rslt);
			finish();// 解锁成功
		} else {
			// A duration of 0 equals Toast.LENGTH_SHORT.
			Toast.makeText(this, "解锁图案错误，请重新输入！", 0).show();
			lockView.markError();
		}

	}

	
}
