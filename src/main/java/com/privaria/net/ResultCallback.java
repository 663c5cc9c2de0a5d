package com.privaria.net;

/**
 * 操作结果返回接口
 */
public interface ResultCallback {
	/**
	 * 回调函数
	 * @param ret 结果值-->0,正确-->-1,请求失败-->-2,响应解析失败,其他为服务端返回值
	 */
	void onResult(int ret);
}
