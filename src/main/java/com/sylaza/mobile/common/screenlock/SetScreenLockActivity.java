/*
 * Records a new unlock pattern by asking for it twice. The first completed pattern is held in
 * firstPassword and the view is cleared. The second must equal it exactly. The MD5 hex digest of
 * the pattern and the incoming dataParam then go to LocusPassWordView.resetPassWord, and the
 * activity finishes with SCREEN_LOCK. The reset button returns to the first-draw step.
 */
package com.sylaza.mobile.common.screenlock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sylaza.mobile.R;
import com.sylaza.mobile.common.screenlock.view.LocusPassWordView;
import com.sylaza.mobile.util.cipher.MD5;

public class SetScreenLockActivity extends Activity implements LocusPassWordView.OnCompleteListener, View.OnClickListener{
	
	public final static int SCREEN_LOCK = 1;
	
	private LocusPassWordView lockView;
	private TextView notifyView;
	private Button resetBtn;
	/**
	 * isFirstTime and firstPassword together track which of the two draws is expected; onClick
	 * restores both to their starting values.
	 */
	private boolean isFirstTime = true;
	private String firstPassword = null;
	String dataParam= "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screenlock_reset_lock_layout);
		
		notifyView  = (TextView)findViewById(R.id.notify);
		lockView  = (LocusPassWordView)findViewById(R.id.lock_view);
		resetBtn  = (Button)findViewById(R.id.reset_btn);
		
		lockView.setOnCompleteListener(this);
		resetBtn.setOnClickListener(this);
		
		notifyView.setText("绘制解锁图案！");
		
		// Null when the launching intent lacks the extra; it is passed on unchanged to
		// resetPassWord and to the result.
		dataParam = getIntent().getStringExtra("dataParam");
		
	}

	@Override
	public void onComplete(String password) {
		if (isFirstTime) {
			firstPassword = password;
			lockView.reset();
			notifyView.setText("再次绘制解锁图案！");
			resetBtn.setVisibility(View.VISIBLE);
			isFirstTime = false;
		} else {
			// On a mismatch, firstPassword is kept, so the user retries only the second draw
			// rather than starting over.
			if (firstPassword.equals(password)) {
				try {
					lockView.resetPassWord(MD5.hexDigest(firstPassword), dataParam);
					Intent rslt  = new Intent();
					rslt.putExtra("dataParam", dataParam);
					setResult(SCREEN_LOCK, rslt);
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				notifyView.setText("与上次绘制不一致，请重新绘制！");
				lockView.markError();
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.reset_btn) {
			isFirstTime = true;
			notifyView.setText("绘制解锁图案！");
			resetBtn.setVisibility(View.INVISIBLE);
			firstPassword = null;
		}
	}

}
