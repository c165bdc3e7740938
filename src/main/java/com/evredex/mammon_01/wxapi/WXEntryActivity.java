/*
 * Receives WeChat's replies: onCreate passes the launching intent to the API, which calls onResp,
 * then finishes at once so nothing is shown. Only a successful auth response is used; it stores
 * the code in WXHelper and asks AppExt for user info. This relies on WXHelper.init having set
 * s_api in this process.
 */
package com.evredex.mammon_01.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.evredex.mammon_01.AppExt;
import com.evredex.mammon_01.minigame.sdk.WXHelper;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXHelper.s_api.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            WXHelper.s_loginCode = ((SendAuth.Resp) resp).code;
            AppExt.getUserInfo();
        }
    }
}
