package cn.alrovan.pppayment.global;

/**
 * 支付配置：设置资源与设备信息
 */
public class PayConfig {
	private String deviceName, deviceType, imei, imsi, merchantId, opcode, sn, subMerId, systemCode, version, pluginZip;

	public String getDeviceName() { return deviceName; }
	public void setDeviceName(String v) { deviceName = v; }
	public String getDeviceType() { return deviceType; }
	public void setDeviceType(String v) { deviceType = v; }
	public String getImei() { return imei; }
	public void setImei(String v) { imei = v; }
	public String getImsi() { return imsi; }
	public void setImsi(String v) { imsi = v; }
	public String getMerchantId() { return merchantId; }
	public void setMerchantId(String v) { merchantId = v; }
	public String getOpcode() { return opcode; }
	public void setOpcode(String v) { opcode = v; }
	public String getSn() { return sn; }
	public void setSn(String v) { sn = v; }
	public String getSubMerId() { return subMerId; }
	public void setSubMerId(String v) { subMerId = v; }
	public String getSystemCode() { return systemCode; }
	public void setSystemCode(String v) { systemCode = v; }
	public String getVersion() { return version; }
	public void setVersion(String v) { version = v; }
	public void setPluginZip(String v) { pluginZip = v; }
}
