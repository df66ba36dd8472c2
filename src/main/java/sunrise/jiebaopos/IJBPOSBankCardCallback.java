package sunrise.jiebaopos;

/** 银行卡检测回调（JBPosNFC 只保存，检测到卡后清除） */
public interface IJBPOSBankCardCallback {
}
