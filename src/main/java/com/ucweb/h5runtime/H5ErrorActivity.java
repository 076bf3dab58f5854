/*
 * Shows error messages in the error layout's TextView. They arrive as a serializable
 * ArrayList<String> under the "errorMsgs" extra and are joined one per line.
 */
package com.ucweb.h5runtime;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.uc.h5.tianjie.R;

import java.util.ArrayList;

/**
 * 错误信息显示界面
 */
public class H5ErrorActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.error);
		TextView tv = findViewById(R.id.errorTextView);
		
		
		@SuppressWarnings("unchecked")
		ArrayList<String> list = (ArrayList<String>)getIntent().getSerializableExtra("errorMsgs");
		StringBuilder sb = new StringBuilder();
		// Each message gets a trailing "\r\n", so two messages give "a\r\nb\r\n".
		for(int i = 0; i < list.size(); i++) {
			sb.append(list.get(i) + "\r\n");
		}
		tv.setText(sb.toString());
	}
	
}
