package cn.alrovan.pppayment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 银行卡支付协议界面
 * 
 */
public class BankcardAgreement extends Activity implements OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(text("bankcard_agreement_title"));

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(24, 24, 24, 24);
		TextView textView = new TextView(this);
		textView.setText(text("bankcard_agreement_text"));
		textView.setTextSize(16);
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(textView);
		layout.addView(scrollView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		Button backButton = new Button(this);
		backButton.setText("返回");
		backButton.setOnClickListener(this);
		layout.addView(backButton);
		setContentView(layout);
	}

	private String text(String name) {
		return getString(getResources().getIdentifier(name, "string", getPackageName()));
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
