/*
 * Opens the UC game SDK user center and reports back when the user leaves it. onCreate calls init
 * straight away, and init passes the application context and a callback to enterUserCenter. The
 * callback shows a toast for the uninitialized (-10) and expired-login (-11) codes. Only code 0
 * finishes with RESULT_OK and an empty "name" extra.
 */
package com.ucweb.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.UCCallbackListenerNullException;
import cn.uc.gamesdk.UCGameSDK;

/**
 * 用户中心类
 *
 */
public class UserInfoActivity extends Activity {
    
    private Context ctx;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ctx = this;
        init();
    }
    
    private void init() {
        try {
            UCGameSDK.defaultSDK().enterUserCenter(getApplicationContext(), new UCCallbackListener<String>() {
                @Override
                public void callback(int stateCode, String dumpdata) {
                    // After -10 or -11 the activity stays open; only code 0 finishes it.
                    if (stateCode == -10) {
                        Toast.makeText(ctx, "游戏未初始化,请退出猴戏重试.", Toast.LENGTH_SHORT).show();
                    }
                    if (stateCode == -11) {
                        Toast.makeText(ctx, "登陆信息过期,请重新登录后重试。", Toast.LENGTH_SHORT).show();
                    }
                    if (stateCode == 0) {
                        Intent i = new Intent();
                        // The extra goes on the Intent directly rather than through a Bundle, but
                        // callers read the same "name" key as in the other activities.
                        i.putExtra("name", "");
                        setResult(Activity.RESULT_OK, i);
                        finish();
                    }
                }
            });
        } catch (UCCallbackListenerNullException e) {
            e.printStackTrace();
        }
    }
    
}
