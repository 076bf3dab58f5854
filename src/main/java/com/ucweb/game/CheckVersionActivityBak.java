/*
 * Checks the game's server status before play, like the main check screen, but against the
 * STATUS_BAK_URL endpoints and with a full-screen loading indicator from R.layout.main. onCreate
 * sets the layout, builds a main-thread Handler, then starts LoadVersionThread or asks to open
 * wireless settings; onRestart repeats that check when the user returns. The thread sorts the JSON
 * reply into success, failure or notice and sends one message. The handler then finishes with the
 * raw reply as result, shows a retry/exit dialog, or shows the server's notice and exits the game.
 */
package com.ucweb.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.uc.h5.tianjie.R;
import com.ucweb.h5runtime.H5runtimeActivity;
import com.ucweb.utils.ConnectionDetector;
import com.ucweb.utils.HttpClientService;
import com.ucweb.utils.JsStaticVar;
import com.ucweb.utils.Utils;

import org.json.JSONObject;

public class CheckVersionActivityBak extends Activity {
    
    /**
     * Message codes from LoadVersionThread: ret 0 maps to END_LOADING, ret 1 to SERVER_ERROR and
     * ret 2 to SERVERING.
     */
    private static final int HANDLER_END_LOADING = 1;
    private static final int HANDLER_SERVER_ERROR = 2;
    private static final int HANDLER_SERVERING = 3;
    
    /**
     * Static and reassigned in each onCreate; the thread reads it, so it must be set before init
     * runs.
     */
    private static Handler handler;
    private ConnectionDetector cd;
    private Context ctx;
    private LinearLayout mLoadingLayout;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Built on the main thread so its cases can show dialogs and call finish.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case HANDLER_END_LOADING:
                    // msg.obj holds the raw reply only in this case and SERVERING; error messages
                    // carry null or come from sendEmptyMessage.
                    Log.d("http result  = ", msg.obj.toString());
                    Intent i = new Intent();
                    Bundle b = new Bundle();
                    // The caller gets the whole response text under the "name" extra.
                    b.putString("name", msg.obj.toString());
                    i.putExtras(b);
                    setResult(Activity.RESULT_OK, i);
                    finish();
                    break;
                case HANDLER_SERVER_ERROR:
                    serverErrorTips();
                    break;
                case HANDLER_SERVERING:
                    serveringTips(msg.obj.toString());
                    break;
                }
            }
        };
        // The layout must be set before findViewById, or mLoadingLayout would be null when init
        // shows it.
        setContentView(R.layout.main);
        mLoadingLayout = findViewById(R.id.fullscreen_loading_indicator);
        ctx = this;
        cd = new ConnectionDetector(ctx);
        
        // With no connection the settings dialog appears and no request is sent.
        if (cd.isConnectingToInternet()) {
            init();
        } else {
            openNetworkSettings();
        }
    }
    
    @Override
    protected void onRestart() {
        // Runs when the user returns, e.g. from wireless settings, so connectivity is checked
        // again.
        super.onRestart();
        if (cd.isConnectingToInternet()) {
            init();
        } else {
            openNetworkSettings();
        }
    }
    
    private void init() {
        // The indicator is made visible for each attempt, including retries.
        mLoadingLayout.setVisibility(View.VISIBLE);
        LoadVersionThread lt = new LoadVersionThread();
        lt.start();
    }
    
    /**
     * 询问是否打开网络设置
     */
    private void openNetworkSettings() {
        new AlertDialog.Builder(this).setTitle("网络连接").setMessage("游戏需要网络支持,是否打开网络？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Request code 1 is passed, but the follow-up happens in onRestart; no
                        // onActivityResult is overridden here.
                        startActivityForResult(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS), 1);
                        dialog.cancel();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Ends this screen and then calls the runtime's native exit, closing the
                        // game.
                        finish();
                        H5runtimeActivity.nativeExit();
                    }
                    
                }).setCancelable(false).show();
    }
    
    /**
     * 服务器连接不上的提示
     */
    private void serverErrorTips() {
        // Not cancelable, so the user must choose between retry and exit.
        new AlertDialog.Builder(this).setTitle("连接失败").setMessage("服务器连接失败,请稍候再试..")
                .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry goes straight to init, with no fresh connectivity check.
                        init();
                        dialog.cancel();
                    }
                }).setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        H5runtimeActivity.nativeExit();
                    }
                    
                }).setCancelable(false).show();
    }
    
    /**
     * Shows the server-supplied messageContent; confirming exits the game.
     */
    private void serveringTips(String message) {
        new AlertDialog.Builder(this).setTitle("游戏公告").setMessage(message)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialoginterface, int which) {
                        finish();
                        H5runtimeActivity.nativeExit();
                    }
                }).show();
    }
    
    /**
     * Runs the blocking request off the UI thread and reports back only through handler.
     */
    private class LoadVersionThread extends Thread {
        @Override
        public void run() {
            try {
                int ret = 0;
                String messageContent = "";
                String url;
                // Utils.isDev selects the dev or online backup base URL, and versionId is appended
                // directly.
                if (Utils.isDev) {
                    url = Utils.STATUS_BAK_URL_DEV
                            + JsStaticVar.versionId;// Dev环境
                } else {
                    url = Utils.STATUS_BAK_URL
                            + JsStaticVar.versionId;// Online环境
                }
                String result = HttpClientService.getInstance().doSimplePost(url);
                Message msg = new Message();
                // An empty reply is treated as a server failure (ret 1).
                if (!result.equals("")) {
                    JSONObject json = new JSONObject(result);
                    // Values are compared as strings, so 0 and "0" both match. errorCode "0" and
                    // status "0" give ret 0; errorCode "0" with another status gives ret 2 plus
                    // messageContent; any other errorCode gives ret 1.
                    if (json.get("errorCode").toString().equals("0")) {
                        if (json.get("status").toString().equals("0")) {
                            ret = 0;
                        } else {
                            ret = 2;
                            messageContent = json.get("messageContent").toString();
                        }
                    } else {
                        ret = 1;
                    }
                } else {
                    ret = 1;
                }
                if (ret == 1) {
                    msg.what = HANDLER_SERVER_ERROR;
                    msg.obj = null;
                } else if (ret == 2) {
                    msg.what = HANDLER_SERVERING;
                    msg.obj = messageContent;
                } else {
                    msg.what = HANDLER_END_LOADING;
                    msg.obj = result;
                }
                
                // One message per run, either from here or from the catch block.
                handler.sendMessage(msg);
            } catch (Exception ex) {
                // A JSON parse error or a missing key thrown by json.get ends here, in the same
                // retry/exit dialog.
                ex.printStackTrace();
                handler.sendEmptyMessage(HANDLER_SERVER_ERROR);
            }
        }
    }
}
