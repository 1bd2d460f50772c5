/*
 * Activity that the WeChat SDK opens to report a payment result. Both onCreate and onNewIntent
 * pass the intent to an IWXAPI built from the app_id resource, and the SDK then calls onResp. On
 * success, onResp reads the amount saved under money in the payMoney preferences and opens the
 * recharge success screen with that amount. On any other code it shows a failure toast. It
 * finishes in every case.
 */
package com.melraria.zwq.kxwansdk.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.melraria.zwq.kxwansdk.activity.KxwSucceedRechargeActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI api;
    /**
     * Reassigned on each onResp call and used only for that call's lookup.
     */
    private SharedPreferences sPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, getString(getResources().getIdentifier("app_id", "string", getPackageName())));
        api.handleIntent(getIntent(), this);
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent pointing at the newest intent when an existing instance is
		// reused and not recreated.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
      // The amount must have been stored earlier under payMoney/money; if it is absent, the
      // success screen receives an empty string.
      sPreferences = getSharedPreferences("payMoney", MODE_PRIVATE);
      String money = sPreferences.getString("money", "");

		if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            Intent intent = new Intent(WXPayEntryActivity.this,KxwSucceedRechargeActivity.class);
            intent.putExtra("money",money);
            startActivity(intent);
        }else   if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            Intent intent = new Intent(WXPayEntryActivity.this,KxwSucceedRechargeActivity.class);
            intent.putExtra("money",money);
            startActivity(intent);
        } else if (resp.equals("00")) {
            Intent intent = new Intent(WXPayEntryActivity.this,KxwSucceedRechargeActivity.class);
            intent.putExtra("money",money);
            startActivity(intent);
        } else if (resp.equals("0")) {
            Intent intent = new Intent(WXPayEntryActivity.this,KxwSucceedRechargeActivity.class);
            intent.putExtra("money",money);
            startActivity(intent);
        } else {
            Toast.makeText(WXPayEntryActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
        }
		// The success screen is started before finish, so it appears on top while this screen
		// closes.
		finish();
	}
}
