package cn.alrovan.pppayment.global;

import java.io.Serializable;

/**
 * 银行卡页面的返回参数
 */
public class ResponseMessage implements Serializable {
	private static final long serialVersionUID = 1L;
	/** 错误信息表中找到的错误 */
	public String errorTitle, errorMessage, errorCode;
	private String accountName, bankName, cardIndex, cardNumber, cardStatus, date, idNumber, needBind, orderAmount, orderInfo, payMethod, resultInfo, secondAuthFlag, secondVerifyFlag, smsVerifyFlag, tranResult, verifyType, smsNumList, bankType, cardType, secondReqFlag, verifyResultFlag;

	public String getAccountName() { return accountName; }
	public void setAccountName(String v) { accountName = v; }
	public String getBankName() { return bankName; }
	public void setBankName(String v) { bankName = v; }
	public String getCardIndex() { return cardIndex; }
	public void setCardIndex(String v) { cardIndex = v; }
	public String getCardNumber() { return cardNumber; }
	public void setCardNumber(String v) { cardNumber = v; }
	public String getCardStatus() { return cardStatus; }
	public void setCardStatus(String v) { cardStatus = v; }
	public String getDate() { return date; }
	public void setDate(String v) { date = v; }
	public String getIdNumber() { return idNumber; }
	public void setIdNumber(String v) { idNumber = v; }
	public String getNeedBind() { return needBind; }
	public void setNeedBind(String v) { needBind = v; }
	public String getOrderAmount() { return orderAmount; }
	public void setOrderAmount(String v) { orderAmount = v; }
	public String getOrderInfo() { return orderInfo; }
	public void setOrderInfo(String v) { orderInfo = v; }
	public String getPayMethod() { return payMethod; }
	public void setPayMethod(String v) { payMethod = v; }
	public String getResultInfo() { return resultInfo; }
	public void setResultInfo(String v) { resultInfo = v; }
	public String getSecondAuthFlag() { return secondAuthFlag; }
	public void setSecondAuthFlag(String v) { secondAuthFlag = v; }
	public String getSecondVerifyFlag() { return secondVerifyFlag; }
	public void setSecondVerifyFlag(String v) { secondVerifyFlag = v; }
	public String getSmsVerifyFlag() { return smsVerifyFlag; }
	public void setSmsVerifyFlag(String v) { smsVerifyFlag = v; }
	public String getTranResult() { return tranResult; }
	public void setTranResult(String v) { tranResult = v; }
	public String getVerifyType() { return verifyType; }
	public void setVerifyType(String v) { verifyType = v; }
	public String getSmsNumList() { return smsNumList; }
	public void setSmsNumList(String v) { smsNumList = v; }
	public void setBankType(String v) { bankType = v; }
	public void setCardType(String v) { cardType = v; }
	public void setSecondReqFlag(String v) { secondReqFlag = v; }
	public void setVerifyResultFlag(String v) { verifyResultFlag = v; }
}
