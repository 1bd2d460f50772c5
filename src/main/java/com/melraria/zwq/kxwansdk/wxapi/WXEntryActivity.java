/*
 * Activity that the WeChat SDK opens to deliver the result of a share or other request. onCreate
 * builds an IWXAPI from the app_id string resource and passes it the launching intent; the SDK
 * then calls onResp with the result. onResp shows a toast for the result code and finishes in
 * every case, so the screen is shown only briefly. Requests arriving in onReq are ignored.
 */
package com.melraria.zwq.kxwansdk.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	
	private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looks up app_id by name at runtime, so the host app must define that string resource;
        // getIdentifier returns 0 when it is absent, and getString then throws.
        api = WXAPIFactory.createWXAPI(this, getString(getResources().getIdentifier("app_id", "string", getPackageName())));
        api.handleIntent(getIntent(), this);
    }

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		switch (resp.errCode) {
	    	case BaseResp.ErrCode.ERR_OK:
	        	Toast.makeText(this, "分享成功", Toast.LENGTH_SHORT).show();
	        	break;

	    	case BaseResp.ErrCode.ERR_USER_CANCEL:
	        	Toast.makeText(this, "用户取消", Toast.LENGTH_SHORT).show();
	        	break;

	    	case BaseResp.ErrCode.ERR_AUTH_DENIED:
	        	Toast.makeText(this, "认证被否决", Toast.LENGTH_SHORT).show();
	        	break;

	    	case BaseResp.ErrCode.ERR_SENT_FAILED:
	        	Toast.makeText(this, "发送失败", Toast.LENGTH_SHORT).show();
	        	break;
	        case BaseResp.ErrCode.ERR_UNSUPPORT:
	        	Toast.makeText(this, "不支持错误", Toast.LENGTH_SHORT).show();
	        	break;
	    	case BaseResp.ErrCode.ERR_COMM:
	        	Toast.makeText(this, "一般错误", Toast.LENGTH_SHORT).show();
	        	break;
	    	// Any result code not listed above, including codes from newer SDKs, gets this generic
	    	// message.
	    	default:
	        	Toast.makeText(this, "其他不可名状的情况", Toast.LENGTH_SHORT).show();
	        	break;
		 }
		// Runs after every branch, closing the screen once the toast is shown.
		finish();
	}

}
