/*
 * An EditText that makes itself INVISIBLE whenever a key reaches it before the input method, then
 * lets the normal handling continue.
 */
package com.ucweb.h5runtime;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

public class H5EditText extends EditText{

	public H5EditText(Context context) {
		super(context);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		this.setVisibility(View.INVISIBLE);
		return super.onKeyPreIme(keyCode, event);
	}

}
