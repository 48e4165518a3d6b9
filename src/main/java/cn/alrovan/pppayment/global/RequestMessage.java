package cn.alrovan.pppayment.global;

import java.io.Serializable;

/**
 * 银行卡页面的请求参数
 */
public class RequestMessage implements Serializable {
	private static final long serialVersionUID = 1L;
	private String accName, authCode, bankType, cardIndex, cardNum, cardType, cvn2, date, idNumber, opcode, payChannel, payMethod, reqFlag, userId, orderNo, cardPassword, retryFlag;

	public String getAccName() { return accName; }
	public void setAccName(String v) { accName = v; }
	public String getAuthCode() { return authCode; }
	public void setAuthCode(String v) { authCode = v; }
	public String getBankType() { return bankType; }
	public void setBankType(String v) { bankType = v; }
	public String getCardIndex() { return cardIndex; }
	public void setCardIndex(String v) { cardIndex = v; }
	public String getCardNum() { return cardNum; }
	public void setCardNum(String v) { cardNum = v; }
	public String getCardType() { return cardType; }
	public void setCardType(String v) { cardType = v; }
	public String getCvn2() { return cvn2; }
	public void setCvn2(String v) { cvn2 = v; }
	public String getDate() { return date; }
	public void setDate(String v) { date = v; }
	public String getIdNumber() { return idNumber; }
	public void setIdNumber(String v) { idNumber = v; }
	public String getOpcode() { return opcode; }
	public void setOpcode(String v) { opcode = v; }
	public String getPayChannel() { return payChannel; }
	public void setPayChannel(String v) { payChannel = v; }
	public String getPayMethod() { return payMethod; }
	public void setPayMethod(String v) { payMethod = v; }
	public String getReqFlag() { return reqFlag; }
	public void setReqFlag(String v) { reqFlag = v; }
	public String getUserId() { return userId; }
	public void setUserId(String v) { userId = v; }
	public String getOrderNo() { return orderNo; }
	public void setOrderNo(String v) { orderNo = v; }
	public void setCardPassword(String v) { cardPassword = v; }
	public void setRetryFlag(String v) { retryFlag = v; }
}
