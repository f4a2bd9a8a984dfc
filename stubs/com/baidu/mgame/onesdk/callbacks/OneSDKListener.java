// Stand-in for the channel SDK's listener: the SDK reports each result code and message to it.
package com.baidu.mgame.onesdk.callbacks;

public interface OneSDKListener {
    void onCallBack(int code, String msg);
}
