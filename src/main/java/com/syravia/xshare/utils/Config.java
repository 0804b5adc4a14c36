package com.syravia.xshare.utils;

import com.tencent.mm.opensdk.openapi.IWXAPI;

public class Config {
    public static final int REQUEST_CODE_SHARE = 1;
    /**
     * Set to REQUEST_CODE_SHARE by WXEntryActivity when WeChat reports a successful share.
     */
    public static int gMessageCode = -1;
    /**
     * A shared WeChat API instance; WXEntryActivity creates it if it is still null.
     */
    public static IWXAPI gWXApi;
}
