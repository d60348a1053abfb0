/*
 * Four payment-type constants; ordinals follow declaration order, so DEFAULT is 0.
 */
package com.dorleno.config;

public enum PayType {
	DEFAULT,
	WEIXINQRCODE,	// 微信二维码
	BANKCARDINFOMISSING,	// 银行卡信息缺失
	TRANSFERING;
}
