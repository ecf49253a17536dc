package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the WeChat SDK's response type, which no public registry serves in this form.
 */
public abstract class BaseResp {
    public int errCode;
    public String errStr;
}
