/*
 * Receives WeChat SDK callbacks. On creation and on each new intent it registers with the app ID
 * from MyActivity and hands the intent to the SDK, which calls onReq or onResp on this handler.
 * onResp forwards the outcome to MyActivity as the extras "code" and "resp.errCode", shows a
 * toast, starts MyActivity and closes itself. Only a successful sign-in reply carries a real code;
 * cancel, denial and any other result pass an empty one.
 */
package com.telrilio.web.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.jalromex.web.activity.MyActivity;
import com.telrilio.dltgwzx4.R;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * <span style="font-size:18px;">微信应用</span>
 * <p>
 * 接收微信的请求与回调
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler
{
    /**
     * Created in onCreate, and onNewIntent depends on it already being set, which holds because
     * onCreate runs first.
     */
    private IWXAPI api;

    private final static int TIMELINE_SUPPORTED_VERSION = 0x21020001;

    /**
     * 创建界面
     * <p>
     * 
     * @param bundle
     *            存儲
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        this.api = WXAPIFactory.createWXAPI(this, MyActivity.APP_ID, false);
        this.api.registerApp(MyActivity.APP_ID);
        this.api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent keeps getIntent returning the latest delivery; a reused instance would
        // otherwise keep returning the first intent.
        setIntent(intent);
        this.api.handleIntent(intent, this);
    }

    /**
     * 请求
     * <p>
     * 
     * @param req
     */
    @Override
    public void onReq(BaseReq req)
    {
        req.getType();
    }

    /**
     * 回调
     * <p>
     * 
     * @param resp
     *            回应结果
     */
    @Override
    public void onResp(BaseResp resp)
    {

        // Every branch below starts this same target and differs only in the extras and the toast.
        Intent mIntent = new Intent(WXEntryActivity.this, MyActivity.class);
        switch (resp.errCode)
        {
        case BaseResp.ErrCode.ERR_OK:

            // Only a sign-in's reply carries a code; a share's reply passes an empty one.
            String code = resp instanceof SendAuth.Resp ? ((SendAuth.Resp) resp).code : "";
            mIntent.putExtra("code", code);
            // The real result code is passed on here and in the next two branches.
            mIntent.putExtra("resp.errCode", resp.errCode);
            Toast.makeText(getApplicationContext(), "resp.errCode=111111111", Toast.LENGTH_LONG).show();
            startActivity(mIntent);
            // finish closes this callback screen so that it does not stay on the back stack behind
            // MyActivity.
            finish();
            break;
        case BaseResp.ErrCode.ERR_USER_CANCEL:
            mIntent.putExtra("code", "");
            mIntent.putExtra("resp.errCode", resp.errCode);
            Toast.makeText(getApplicationContext(), "resp.errCode=22222222", Toast.LENGTH_LONG).show();
            startActivity(mIntent);
            finish();
            break;
        case BaseResp.ErrCode.ERR_AUTH_DENIED:
            mIntent.putExtra("code", "");
            mIntent.putExtra("resp.errCode", resp.errCode);
            Toast.makeText(getApplicationContext(), "resp.errCode=333333333", Toast.LENGTH_LONG).show();
            startActivity(mIntent);
            finish();
            break;
        default:
            mIntent.putExtra("code", "");
            // Any other result code is reported as a user cancel, so the receiver cannot tell the two
            // apart by the value alone.
            mIntent.putExtra("resp.errCode", BaseResp.ErrCode.ERR_USER_CANCEL);
            Toast.makeText(getApplicationContext(), "defult了！！！！", Toast.LENGTH_LONG).show();
            startActivity(mIntent);
            finish();
            break;
        }
    }
}
