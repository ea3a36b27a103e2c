// Stand-in for the channel SDK's pay listener: the SDK is not rebuilt here.
package com.snowfish.cn.ganga.helper;

public interface SFOnlinePayResultListener {

	void onSuccess(String message);

	void onFailed(String message);

	void onOderNo(String orderNo);
}
