package cn.alrovan.pppayment.global;

/**
 * 服务端返回的支付信息
 */
public class PayResult {
	private String orderNo, sn, tranResult, versionCode, zip, alg, hash, orderDesc, payAmt, payObject, smsNumList, resultInfo, updateUrl, version, bankNoList, crl, curCode, level, merName, payTime, tranType, userId;

	private ResponseMessage card;	// 用户已保存的银行卡

	public ResponseMessage getCard() { return card; }
	public void setCard(ResponseMessage v) { card = v; }
	public String getOrderNo() { return orderNo; }
	public void setOrderNo(String v) { orderNo = v; }
	public String getSn() { return sn; }
	public void setSn(String v) { sn = v; }
	public String getTranResult() { return tranResult; }
	public void setTranResult(String v) { tranResult = v; }
	public String getVersionCode() { return versionCode; }
	public void setVersionCode(String v) { versionCode = v; }
	public String getZip() { return zip; }
	public void setZip(String v) { zip = v; }
	public String getAlg() { return alg; }
	public void setAlg(String v) { alg = v; }
	public String getHash() { return hash; }
	public void setHash(String v) { hash = v; }
	public String getOrderDesc() { return orderDesc; }
	public void setOrderDesc(String v) { orderDesc = v; }
	public String getPayAmt() { return payAmt; }
	public void setPayAmt(String v) { payAmt = v; }
	public String getPayObject() { return payObject; }
	public void setPayObject(String v) { payObject = v; }
	public String getSmsNumList() { return smsNumList; }
	public void setSmsNumList(String v) { smsNumList = v; }
	public String getResultInfo() { return resultInfo; }
	public void setResultInfo(String v) { resultInfo = v; }
	public String getUpdateUrl() { return updateUrl; }
	public void setUpdateUrl(String v) { updateUrl = v; }
	public String getVersion() { return version; }
	public void setVersion(String v) { version = v; }
	public void setBankNoList(String v) { bankNoList = v; }
	public void setCrl(String v) { crl = v; }
	public void setCurCode(String v) { curCode = v; }
	public void setLevel(String v) { level = v; }
	public void setMerName(String v) { merName = v; }
	public void setPayTime(String v) { payTime = v; }
	public void setTranType(String v) { tranType = v; }
	public void setUserId(String v) { userId = v; }
}
