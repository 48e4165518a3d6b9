package cn.alrovan.pppayment.global;

/**
 * 支付流程的全局状态
 */
public class PayState {
	public static String address;	// 服务端地址（设置资源中的address）
	public static String orders;	// 订单号
	public static String phone;	// 用户手机号
	public static String sessionKey;	// 会话密钥
}
