/*
 * Initializes the UC game SDK and then logs the user in, returning the session id to the calling
 * activity. onCreate sets the layout and calls init, which fills GameParamInfo with test or
 * production ids depending on Utils.isDev. init shows the loading indicator and starts SDK
 * initialization. Only a success callback (code 0) hides the indicator and calls login. login
 * finishes with the SDK's sid, or with an empty string when the user backs out.
 */
package com.ucweb.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.UCCallbackListenerNullException;
import cn.uc.gamesdk.UCGameSDK;
import cn.uc.gamesdk.UCLogLevel;
import cn.uc.gamesdk.UCUIStyle;
import cn.uc.gamesdk.info.GameParamInfo;

import com.uc.h5.tianjie.R;
import com.ucweb.utils.ConnectionDetector;
import com.ucweb.utils.Utils;

/**
 * 登录游戏类
 *
 */
public class LoginActivity extends Activity {
    
    private Context ctx;
    private LinearLayout mLoadingLayout;
    private ConnectionDetector cd;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.main);
        mLoadingLayout = findViewById(R.id.fullscreen_loading_indicator);
        // Hidden first, then immediately shown by init, so the indicator stays visible until
        // initialization succeeds.
        mLoadingLayout.setVisibility(View.INVISIBLE);
        
        ctx = this;
        init();
    }
    
    private void init() {
        mLoadingLayout.setVisibility(View.VISIBLE);
        GameParamInfo gpi = new GameParamInfo();
        // Utils.isDev selects test or production cp, game and server ids; the same flag is passed
        // to initSDK as its debug-mode argument.
        if (Utils.isDev) {
            gpi.setCpId(Utils.TEST_CPID);
            gpi.setGameId(Utils.TEST_GAMEID);
            gpi.setServerId(Utils.TEST_SERVERID);
        } else {
            gpi.setCpId(Utils.CPID);
            gpi.setGameId(Utils.GAMEID);
            gpi.setServerId(Utils.SERVERID);
        }
        
        try {
            UCGameSDK.defaultSDK().setUIStyle(UCUIStyle.SIMPLE);
            UCGameSDK.defaultSDK().initSDK(ctx, UCLogLevel.DEBUG, Utils.isDev, gpi,
                    new UCCallbackListener<String>() {
                        @Override
                        public void callback(int code, String msg) {
                            // Code 0 continues to login. Any other code, -100 included, only shows
                            // a toast and leaves the activity open with the indicator still
                            // visible, and there is no retry.
                            switch (code) {
                            case 0:
                                mLoadingLayout.setVisibility(View.GONE);
                                login();
                                break;
                            case -100:
                                Toast.makeText(ctx, "初始化失败,请稍后再试.", Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                Toast.makeText(ctx, "初始化失败,请稍后再试.", Toast.LENGTH_SHORT).show();
                                break;
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void login() {
        try {
            // Login is given the application context, not the activity; its result is handled only
            // in the callback.
            UCGameSDK.defaultSDK().login(getApplicationContext(), new UCCallbackListener<String>() {
                @Override
                public void callback(int code, String msg) {
                    // On success, the caller receives the SDK session id from getSid under the
                    // "name" extra.
                    if (code == 0) {
                        Toast.makeText(ctx, "登录成功", Toast.LENGTH_SHORT).show();
                        Intent i = new Intent();
                        Bundle b = new Bundle();
                        b.putString("name", UCGameSDK.defaultSDK().getSid());
                        i.putExtras(b);
                        setResult(Activity.RESULT_OK, i);
                        finish();
                    }
                    // -600 still finishes with RESULT_OK but an empty "name"; callers must treat
                    // "" as not logged in. Other codes leave the activity open.
                    if (code == -600) {
                        Intent i = new Intent();
                        Bundle b = new Bundle();
                        b.putString("name", "");
                        i.putExtras(b);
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
