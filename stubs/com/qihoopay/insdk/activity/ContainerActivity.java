// Stand-in for the platform SDK's screen, not the real one: Matrix has answered already,
// so it just closes.
package com.qihoopay.insdk.activity;

import android.app.Activity;
import android.os.Bundle;

public class ContainerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
