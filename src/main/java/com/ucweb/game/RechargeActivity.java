/*
 * Starts a UC game SDK payment for the order prepared in JsStaticVar.paymentInfo and reports the
 * outcome to the calling activity. onCreate calls recharge at once. When there is no order,
 * recharge finishes with "back" without calling the SDK. Otherwise its callback finishes with
 * "back" for code -500 and "success" for code 0, always with RESULT_OK and the word in the "name"
 * extra.
 */
package com.ucweb.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.UCGameSDK;
import cn.uc.gamesdk.info.OrderInfo;

import com.ucweb.utils.JsStaticVar;

/**
 * 充值接口类
 *
 */
public class RechargeActivity extends Activity {
    
    private Context ctx;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ctx = this;
        recharge();
    }
    
    private void recharge() {
        // paymentInfo must be filled before this activity starts; a null value is reported as
        // "back", the same as a cancelled payment.
        if (JsStaticVar.paymentInfo == null) {
            Intent i = new Intent();
            Bundle b = new Bundle();
            b.putString("name", "back");
            i.putExtras(b);
            setResult(Activity.RESULT_OK, i);
            finish();
            return;
        }
        
        try {
            UCGameSDK.defaultSDK().pay(ctx, JsStaticVar.paymentInfo, new UCCallbackListener<OrderInfo>() {
                @Override
                public void callback(int stateCode, OrderInfo order) {
                    // Only -500 and 0 finish the activity; any other code leaves it open with no
                    // result set.
                    if (stateCode == -500) {
                        Intent i = new Intent();
                        Bundle b = new Bundle();
                        b.putString("name", "back");
                        i.putExtras(b);
                        setResult(Activity.RESULT_OK, i);
                        finish();
                    }
                    // "success" is sent on code 0; the OrderInfo argument is not passed back to
                    // the caller.
                    if (stateCode == 0) {
                        Intent i = new Intent();
                        Bundle b = new Bundle();
                        b.putString("name", "success");
                        i.putExtras(b);
                        setResult(Activity.RESULT_OK, i);
                        finish();
                    }
                }
            });
        } catch (Exception e) {
            // An exception thrown by pay is only logged, and the activity stays open with no
            // result.
            e.printStackTrace();
        }
    }
    
}
