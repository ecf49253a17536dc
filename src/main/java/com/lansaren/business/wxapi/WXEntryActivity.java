/*
 * Receives WeChat SDK callbacks through the social library's callback activity; its onResp
 * override ignores the response.
 */
package com.lansaren.business.wxapi;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {

    @Override
    public void onResp(BaseResp baseResp) {
    }
}
