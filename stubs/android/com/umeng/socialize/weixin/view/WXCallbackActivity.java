package com.umeng.socialize.weixin.view;

import android.app.Activity;

import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Stand-in for the Umeng share SDK's WeChat callback screen, which no public registry serves.
 * WeChat itself is not reachable here, so the default handling of a response is only to close.
 */
public class WXCallbackActivity extends Activity {
    public void onResp(BaseResp baseResp) {
        finish();
    }
}
