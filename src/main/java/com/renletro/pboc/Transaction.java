/*
 * Holds one transaction's type code, amount and flow results. PbocService.setTransaction replaces
 * the whole object instead of resetting it.
 */
package com.renletro.pboc;

/** 当前交易的状态与结果 */
public class Transaction {
	private String amount;
	private int state;
	/**
	 * cashCollection, ecCashSupported, ecTrans and exceptionCheck have getters only, so they stay
	 * false in this class.
	 */
	private boolean cashCollection;
	/**
	 * Starts true, and no method here changes it.
	 */
	private boolean needAmount = true;
	private boolean ecCashSupported;
	private boolean ecTrans;
	private boolean ecCash;
	private boolean ecAuthorized;
	private boolean exceptionCheck;
	private boolean completed;
	/**
	 * Empty rather than null until an error is set, so getErrorMsg returns a non-null string on a
	 * fresh transaction.
	 */
	private String errorMsg = "";
	private int errorCode;
	private String cardBrand;
	private String track2;
	private byte[] track2Bytes;
	private String expiry;
	private byte[] issuerScript;
	/**
	 * pinTry and retCode have no setter, so getPinTry gives 0 and getRetCode gives null.
	 */
	private int pinTry;
	private String pinPrompt;
	private String responseCode;
	private String retCode;
	private String balance;
	private byte[] scriptResult;
	private String tvr;
	private String tsi;

	/**
	 * Every other field starts at its default: flags false except needAmount, references null
	 * except errorMsg.
	 */
	public Transaction(int state, String amount) {
		this.state = state;
		this.amount = amount;
	}

	public boolean isCashCollection() { return cashCollection; }
	public String getAmount() { return amount; }
	public void setAmount(String amount) { this.amount = amount; }
	public void setCompleted(boolean completed) { this.completed = completed; }
	public int getState() { return state; }
	public void setState(int state) { this.state = state; }
	public boolean isNeedAmount() { return needAmount; }
	public boolean isEcCashSupported() { return ecCashSupported; }
	public boolean isEcTrans() { return ecTrans; }
	public boolean isEcCash() { return ecCash; }
	public void setEcCash(boolean ecCash) { this.ecCash = ecCash; }
	public void setEcAuthorized(boolean ecAuthorized) { this.ecAuthorized = ecAuthorized; }
	public boolean needsExceptionCheck() { return exceptionCheck; }
	public String getErrorMsg() { return errorMsg; }
	public void setErrorMsg(String errorMsg) { this.errorMsg = errorMsg; }
	public void setErrorCode(int errorCode) { this.errorCode = errorCode; }
	public void setCardBrand(String cardBrand) { this.cardBrand = cardBrand; }
	public void setTrack2(String track2) { this.track2 = track2; }
	public void setTrack2Bytes(byte[] track2Bytes) { this.track2Bytes = track2Bytes; }
	public void setExpiry(String expiry) { this.expiry = expiry; }
	/** 以十六进制给出，按字节保存 */
	public void setIssuerScript(String hex) { issuerScript = hex == null ? null : com.renletro.util.HexUtil.hexToBytes(hex); }
	public byte[] getIssuerScript() { return issuerScript; }
	public int getPinTry() { return pinTry; }
	public void setPinPrompt(String pinPrompt) { this.pinPrompt = pinPrompt; }
	public void setResponseCode(String responseCode) { this.responseCode = responseCode; }
	public String getRetCode() { return retCode; }
	public void setBalance(String balance) { this.balance = balance; }
	public void setScriptResult(byte[] scriptResult) { this.scriptResult = scriptResult; }
	public void setTvr(String tvr) { this.tvr = tvr; }
	public void setTsi(String tsi) { this.tsi = tsi; }
}
