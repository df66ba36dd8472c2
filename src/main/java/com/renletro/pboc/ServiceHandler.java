/*
 * Drives an EMV/PBOC card transaction as a chain of Handler messages. Each msg.what value runs one
 * step against the kernel in PbocService.emv and records results and errors on the shared
 * PbocService.app.currTran. It then posts the next step's code to service.handler or passes data
 * to the caller through MessageDispatcher. The steps run from application selection (2) through
 * the amount check (100), processing options (3), record reading (51), card authentication (5),
 * cardholder verification (6, 7, 11) and risk management (12), then online post-processing (9000)
 * and result reporting (9999). Most failures store an error message and code and jump straight to
 * 9999.
 */
package com.renletro.pboc;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.pos.sdk.emvcore.PosTermInfo;
import com.renletro.model.BalanceResponse;
import com.renletro.model.CardTransData;
import com.renletro.model.FinishResult;
import com.renletro.model.OnlineResponse;
import com.renletro.model.QueryResult;
import com.renletro.model.TransConfig;
import com.renletro.model.TransactionData;
import com.renletro.log.Logger;
import com.renletro.status.LoadStatus;
import com.renletro.util.AppContext;
import com.renletro.util.CardInfoCodec;
import com.renletro.util.HexUtil;
import com.renletro.util.ConvertUtil;
import com.renletro.util.ScriptStore;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps no state except the service reference. Step progress lives in service fields (cvmIndex,
 * cvmList, pinTryFlag, onlineResult, state) and in the current transaction, so each step depends
 * on the ones posted before it.
 */
class ServiceHandler extends Handler {

	final PbocService service;
	
	/**
	 * The looper decides which thread runs the steps, so all kernel calls below happen on that
	 * thread, one message at a time.
	 */
	ServiceHandler(PbocService service, Looper looper) {
		super(looper);
		this.service = service;
	}
	
	@Override
	public void handleMessage(Message msg) {
		
		super.handleMessage(msg);
		
		Logger.debug(this.getClass(), "msg.what = " + msg.what);

		// This single outer try turns any exception from any step into dispatcher code 0 with code
		// 65297. That includes a NumberFormatException from the amount or certificate parsing.
		try
		{
			if (msg.what == 1) {

				Logger.info(this.getClass(), "Begin Icc");
				Logger.debug(this.getClass(), " >>22mApp.mCurrTran.isCashCollection() : " + PbocService.app.currTran.isCashCollection());
				// For cash collection, the amount is replaced by TransConfig.amount before start()
				// runs.
				if(PbocService.app.currTran.isCashCollection()){
					Logger.debug(this.getClass(), "金额的为：" + TransConfig.amount);
					PbocService.app.currTran.setAmount(TransConfig.amount);
				}
				Logger.debug(this.getClass(), " >>22mApp.mCurrTran.setAmt: " + PbocService.app.currTran.getAmount());
				service.start();

				// The transaction is marked completed as soon as start() returns, not when the
				// message chain ends.
				PbocService.app.currTran.setCompleted(true);
			} else if (msg.what == 102) {
				service.cancel();
			} else if (msg.what == 2) {
				
				//选择应用
				Logger.debug(this.getClass(), "选择的应用为 = " + service.selectedApp);
				
				
				//不等于0进入异常流程
				int iRet_ps = 0;
				try
				{
					// selectType 0 uses the normal selection call; any other value uses the log
					// variant with its extra argument 1.
					if(service.selectType == 0)
					{
						iRet_ps = PbocService.emv.EmvSelectApp(service.selectedApp,0);
					}
					else
					{
						iRet_ps = PbocService.emv.EmvSelectAppForLog(service.selectedApp,1,0);
					}
				}
				catch (Exception e)
				{
					// A kernel exception during selection is reported as error -5 and goes
					// straight to the result step instead of cancelling.
					PbocService.app.currTran.setErrorMsg("IC卡交互异常");
					PbocService.app.currTran.setErrorCode(-5);
					service.handler.sendEmptyMessage(9999);
					return;
				}
				// A non-zero selection result clears appSelected and posts 102, which cancels
				// through the service. Zero continues to the amount check at 100.
				if(iRet_ps!= 0)
				{
					service.appSelected = false;
					service.handler.sendEmptyMessage(102);
				
				}else{
					service.handler.sendEmptyMessage(100);
				}
				
			} else if (msg.what == 100) {
				Logger.info(this.getClass(), "mApp.mCurrTran.isbNeedAmt(): "  + PbocService.app.currTran.isNeedAmount());
				
				// State 281 skips the amount and goes to reading the transaction log (3000).
				if (PbocService.app.currTran.getState() == 281) {
					
					service.handler.sendEmptyMessage(3000);
					
				} else {
					
					// A missing or non-positive amount sends dispatcher code 9 and posts nothing;
					// for example "0" sends 9, while "100" posts 3. A non-numeric or
					// out-of-int-range string throws and ends in the outer catch.
					if (PbocService.app.currTran.getAmount() == null
							|| Integer.parseInt(PbocService.app.currTran.getAmount()) <= 0) {
							
						MessageDispatcher.getInstance().send(9);
						
					} else {
						
						service.handler.sendEmptyMessage(3);
					}
				}
			} else if (msg.what == 3) {
				
				// str stays empty when the transaction supports electronic cash. In that case no
				// card brand is set and the single-AID rejection below cannot trigger.
				String str = "";
				service.termInfo.bTermEcSpt = 0; // 1表示支持电子现金，0表不支持电子现金
				if (PbocService.app.currTran.isEcCashSupported()) {
					Logger.debug(this.getClass(), "设置支持电子现金为1");
					service.termInfo.bTermEcSpt = 1;
				} else {
				
					// Otherwise the AID from tag 4F is read, and an AID starting with
					// A000000333010106 still turns bTermEcSpt on.
					byte[] AID = PbocService.emv.EmvGetTlvData(0x4F);
							
					if (AID != null) {
					
						
						str = HexUtil.toHex(AID, 0, AID.length);
						if (str.startsWith("A000000333010106")) {
							Logger.info(this.getClass(), "Only Ec Business");
							
							service.termInfo.bTermEcSpt = 1;
						}
					}
				}
				Logger.debug(this.getClass(), "设置到EMV内核的termInfo2:" + service.termInfo.toString());
				// termInfo is written to the kernel with the chosen bTermEcSpt before the amount
				// and processing options are given.
				PbocService.emv.EmvSetTermInfo(service.termInfo);
				PosTermInfo temp_termInfo = PbocService.emv.EmvGetTermInfo();
				Logger.debug(this.getClass(), "终端参数2:" + temp_termInfo.toString());
				// That exact AID is rejected with -5 unless the state is 258, 279 or 278, or the
				// transaction is an EC transaction.
				if ("A000000333010106".equals(str)
						&& PbocService.app.currTran.getState() != 258
						&& PbocService.app.currTran.getState() != 279
						&& PbocService.app.currTran.getState() != 278
						&& !PbocService.app.currTran.isEcTrans()) {
					
					PbocService.app.currTran.setErrorMsg("不支持该应用");
					PbocService.app.currTran.setErrorCode(-5);
					service.handler.sendEmptyMessage(9999);
				} else {
					// The brand is picked from the AID prefix. No prefix is the start of another,
					// so at most one setCardBrand call runs, and an AID matching none leaves the
					// brand unchanged.
					if (str.startsWith("A000000003")) {
						PbocService.app.currTran.setCardBrand("VIS");
					}
					
					if (str.startsWith("A000000004")) {
						PbocService.app.currTran.setCardBrand("MCC");
					}
					
					if (str.startsWith("A000000005")) {
						PbocService.app.currTran.setCardBrand("MAE");
					}
					
					if (str.startsWith("A000000065")) {
						PbocService.app.currTran.setCardBrand("JCB");
					}
					
					if (str.startsWith("A000000333")) {
						PbocService.app.currTran.setCardBrand("CUP");
					}
					Logger.debug(this.getClass(), "设置到EMV内核的金额为:"+ConvertUtil.formatAmount(PbocService.app.currTran.getAmount()));
					PbocService.emv.EmvInputAmt(ConvertUtil.formatAmount(PbocService.app.currTran.getAmount()),"");
					
					// Once the kernel has the formatted amount, the transaction's copy is cleared.
					// A later pass through 100 would find it null and send dispatcher code 9.
					PbocService.app.currTran.setAmount((String)null);
					
					Logger.debug(this.getClass(), "终端参数3:" + PbocService.emv.EmvGetTermInfo().toString());
					int ret = PbocService.emv.EmvGetProcOpt();
					Logger.debug(this.getClass(), "EmvGetProcOpt() >>>>   ret : " + ret);
					
					// Both branches for a failed processing-options result do the same thing:
					// store the kernel's message and code, then post 9999.
					if (ret != 0) {

						if (ret == -5) {

							PbocService.app.currTran.setErrorMsg(service.errorMessage(ret));
							PbocService.app.currTran.setErrorCode(ret);
							service.handler.sendEmptyMessage(9999);
						} else {
							
							PbocService.app.currTran.setErrorMsg(service.errorMessage(ret));
							PbocService.app.currTran.setErrorCode(ret);
							service.handler.sendEmptyMessage(9999);
						}
						
					} else {

						// On success, state 280 only reads the electronic cash balance (2000);
						// other states go on to read records (51).
						if (PbocService.app.currTran.getState() == 280) {
							
							service.handler.sendEmptyMessage(2000);
							
						} else {
							Logger.debug(this.getClass(), "终端参数4:" + PbocService.emv.EmvGetTermInfo().toString());
							service.handler.sendEmptyMessage(51);
						}
					}
				}
			} else if (msg.what == 51) {
				
				Logger.info(this.getClass(), "goto PbocIccReadAppData ");
				
				int re = PbocService.emv.EmvReadRecordData();
				Logger.debug(this.getClass(), " mPosEmv.EmvReadRecordData()  >>>> ret : " + re);
				
				// Any non-negative result counts as success here, while selection and card
				// authentication require exactly zero.
				if (re >= 0) {
					
					TransactionData tranData = new TransactionData(new Intent());
					
					//应用主账号
					byte[] track2Byte = PbocService.emv.EmvGetTlvData(0x5A);
					// The tag 5A value is hex-encoded and normalized. It is then stored on the
					// transaction, the outgoing TransactionData and the session, and its encoded
					// form becomes the PAN.
					String track2Hex = HexUtil.toHex(track2Byte, 0, track2Byte.length);
					track2Hex = ConvertUtil.normalize(track2Hex);
					PbocService.app.currTran.setTrack2(track2Hex);
					tranData.setTrack2(track2Hex);
					AppContext.getInstance().session.track2 = track2Hex;
					
					tranData.setPan(CardInfoCodec.encode(track2Hex, true));
					
					//判断是否有电子现金发卡行授权码
					byte[] result = PbocService.emv.EmvGetTlvData(0x9F74);
					// Presence of tag 9F74 sets EC authorized and turns state 258 into 279. Its
					// absence clears the flag and turns 279 back into 258, so these two states
					// follow the tag on every record read.
					if (result != null) {
						Logger.debug(this.getClass(), "有电子现金发卡行授权码");
						PbocService.app.currTran.setEcAuthorized(true);
						if (PbocService.app.currTran.getState() == 258) {
							PbocService.app.currTran.setState(279);
						}
					} else {
						Logger.debug(this.getClass(), "没有电子现金发卡行授权码");
						PbocService.app.currTran.setEcAuthorized(false);
						if(PbocService.app.currTran.getState() == 279)
							PbocService.app.currTran.setState(258);
					}
					
					
					//如果需要执行黑名单检查
					if(PbocService.app.currTran.needsExceptionCheck()){
						// Term info is read back from the kernel, bExceptionFile is set and the
						// info is written back before EmvCheckException runs. A non-zero result
						// posts 9999 and returns at once.
						PosTermInfo info = PbocService.emv.EmvGetTermInfo();
						info.bExceptionFile = 0x01;//0表示不进行黑名单检查，1进行黑名单检查
						Logger.debug(this.getClass(), "设置到EMV内核的termInfo3:" + info.toString());
						PbocService.emv.EmvSetTermInfo(info);
						re = PbocService.emv.EmvCheckException();
						if (re != 0) {
							Logger.info(this.getClass(), "readRecordAppData error:" + re);
							
							PbocService.app.currTran.setErrorMsg(service.errorMessage(re));
							PbocService.app.currTran.setErrorCode(re);
							service.handler.sendEmptyMessage(9999);
							return;
						}
					}
					
					//卡片有效期获取
					byte[] tag5F24 = PbocService.emv.EmvGetTlvData(0x5F24);
					
					Logger.info(this.getClass(), " " + HexUtil.toHex(tag5F24, 0, tag5F24.length));
					// The transaction keeps the raw hex of tag 5F24, while TransactionData gets
					// only its first two bytes swapped; bytes 25 12 31 give "1225". Fewer than two
					// bytes give null.
					PbocService.app.currTran.setExpiry(HexUtil.toHex(tag5F24, 0, tag5F24.length));
					
					if(tag5F24 != null){
						
						if(tag5F24.length >= 2){
							byte[] ret = {tag5F24[1],tag5F24[0]};
							tranData.setExpiry(HexUtil.toHex(ret, 0, ret.length));
						}else{
							tranData.setExpiry(null);
						}
						
					}else{
						tranData.setExpiry(null);
					}
					
					//IC卡应用主账号序列号
					tag5F24 = PbocService.emv.EmvGetTlvData(0x5F34);
					// The variable is reused for tag 5F34. Its hex goes to both the transaction's
					// issuer script field and the PAN sequence, or null goes to both when the tag
					// is absent.
					if(tag5F24 != null)
					{
						Logger.info(this.getClass(), "  " + HexUtil.toHex(tag5F24, 0, tag5F24.length));
						PbocService.app.currTran.setIssuerScript(HexUtil.toHex(tag5F24, 0, tag5F24.length));
						tranData.setPanSeq(HexUtil.toHex(tag5F24, 0, tag5F24.length));
					}else{
						PbocService.app.currTran.setIssuerScript(null);
						tranData.setPanSeq(null);
					}
					
					//tag57
					byte[] tag57 = PbocService.emv.EmvGetTlvData(0x57);
					String tag57Hex = HexUtil.toHex(tag57, 0, tag57.length);
					
					// The transaction stores the bytes of the hex text of tag 57, taken before any
					// trailing F is removed.
					PbocService.app.currTran.setTrack2Bytes(tag57Hex.getBytes());
					
					// 去掉末尾的填充字符 F
				    int len = tag57Hex.length();
				    // Trailing F padding is stripped, so "1234D5678F" becomes "1234D5678"; a value
				    // made only of F becomes empty.
				    while(len> 0 && tag57Hex.charAt(len-1) == 'F')
				    {
				    	len --;
				    }
				    tag57Hex = tag57Hex.substring(0, len);
					Logger.info(this.getClass(), "获取二磁道数据, 磁道数据长度为:" + tag57Hex.length());  
					tranData.setTrack2Data(tag57Hex);
					tranData.setTrack2Copy(tag57Hex);
					
					// Record data goes to the caller under dispatcher code 5, and no further
					// message is posted here.
					MessageDispatcher.getInstance().send(5, tranData.build());
				} else {
					Logger.info(this.getClass(), "readRecordAppData error:" + re);
					
					PbocService.app.currTran.setErrorMsg(service.errorMessage(re));
					PbocService.app.currTran.setErrorCode(re);
					// A failed record read also shows the error message as a short toast before
					// 9999.
					Toast.makeText(AppContext.getInstance().context, PbocService.app.currTran.getErrorMsg(), Toast.LENGTH_SHORT).show();
					service.handler.sendEmptyMessage(9999);
				}
			} else if (msg.what == 5) {
				Logger.info(this.getClass(), "goto PbocIccCardAuth ");

				int iRet = PbocService.emv.EmvCardAuth();
				Logger.debug(this.getClass(), " mPosEmv.EmvCardAuth()  >>>> ret : " + iRet);
				if (iRet != 0) 
				{
					
					if (iRet == -11) 
					{
						Logger.info(this.getClass(), "交易拒绝:"+service.errorMessage(iRet));
					} 
					
					PbocService.app.currTran.setErrorMsg(service.errorMessage(iRet));
					PbocService.app.currTran.setErrorCode(iRet);
					service.handler.sendEmptyMessage(9999);
				} else {
					
					// Processing restrictions fail only on a negative result. On success, cvmIndex
					// is reset to 0 and the CVM list is loaded into service.cvmList before the
					// first verification step.
					iRet = PbocService.emv.EmvProcRestric();
					
					if (iRet < 0) {
						
						if (iRet == -11) {
							Logger.info(this.getClass(), "交易拒绝:"+service.errorMessage(iRet));
						} 
						
						PbocService.app.currTran.setErrorMsg(service.errorMessage(iRet));
						PbocService.app.currTran.setErrorCode(iRet);
						service.handler.sendEmptyMessage(9999);
					} else {
						service.cvmIndex = 0;
						PbocService.emv.EmvGetCvmList(service.cvmList);
						service.handler.sendEmptyMessage(6);
					}
				}
			} else if (msg.what == 6) {
				Logger.info(this.getClass(), "bigin to PbocHolderVerifyInitial");
				Logger.info(this.getClass(), "NowType:" + service.cvmIndex);
				Logger.info(this.getClass(), "pCvmType[NowType]:" + service.cvmList[service.cvmIndex]);

				// State 288 skips cardholder verification and posts 8, which does nothing.
				if (PbocService.app.currTran.getState() == 288) {
					
					service.handler.sendEmptyMessage(8);
					
				} else {
					
					// pinTryFlag is reset for each CVM, so message 7 treats its first arrival as
					// the first prompt.
					service.pinTryFlag = 0;
					// The post-increment moves cvmIndex to the next entry, so each repeat of
					// message 6 tries the following CVM. Repeats come from the default branch or
					// from a -99 verification result; a list 9, 1 posts 6 for the 9 and then
					// handles the 1.
					switch (service.cvmList[service.cvmIndex++]) {
						case 0: {
							break;
						}
						case 1: {
						
						// States 287 and 290, and state 289 when getPinTry() is 1, record a
						// successful plain verify result without prompting and go to 11. All other
						// cases ask the caller for entry with dispatcher code 6, false, 3.
						if (PbocService.app.currTran.getState() == 287) {
							PbocService.emv.EmvSetPlainVerifyResult(0);
							service.handler.sendEmptyMessage(11);
						} else if (PbocService.app.currTran.getState() == 290) {
							PbocService.emv.EmvSetPlainVerifyResult(0);
							service.handler.sendEmptyMessage(11);
						} else if (PbocService.app.currTran.getState() == 289) {
								if (PbocService.app.currTran.getPinTry() == 1) {
									PbocService.emv.EmvSetPlainVerifyResult(0);
									service.handler.sendEmptyMessage(11);
								} else {
									Logger.info(this.getClass(), "need plainverify!");
									MessageDispatcher.getInstance().send(6, false, 3);
								}
						} else {
								Logger.info(this.getClass(), "need plainverify!");
								MessageDispatcher.getInstance().send(6, false, 3);
							} 

							break;
						}
						case 2: {
							// Same rule as type 1, but the online PIN result is set and the
							// dispatcher request carries true.
							if (PbocService.app.currTran.getState() == 287) {
								PbocService.emv.EmvSetOnlinePinResult(0);
								service.handler.sendEmptyMessage(11);
							} else if (PbocService.app.currTran.getState() == 290) {
								PbocService.emv.EmvSetOnlinePinResult(0);
								service.handler.sendEmptyMessage(11);
							} else if (PbocService.app.currTran.getState() == 289) {

								if (PbocService.app.currTran.getPinTry() == 1) {
									PbocService.emv.EmvSetOnlinePinResult(0);
									service.handler.sendEmptyMessage(11);
								} else {
									Logger.info(this.getClass(), "need online pin verify!");
									MessageDispatcher.getInstance().send(6, true, 3);
								}
								
							} else {
								Logger.info(this.getClass(), "need online pin verify!");
								MessageDispatcher.getInstance().send(6, true, 3);
							} 
							
							break;
						}
						// Types 0 and 4 post nothing, so the chain waits for another message.
						case 4: {
							Logger.info(this.getClass(), "需要脱机密文PIN!");
							break;
						}
						// Types 30 and 31 go straight to verification without any entry.
						case 30: {
							service.handler.sendEmptyMessage(11);
							break;
						}
						case 31: {
							service.handler.sendEmptyMessage(11);
							break;
						}
						case 32: {
							// If tag 9F62 or 9F61 is missing, -1 is set as the certificate result
							// and verification proceeds.
							byte[] data = PbocService.emv.EmvGetTlvData(0x9F62);
							if (data == null) {
								PbocService.emv.EmvSetCertVerifyResult(-1);
								service.handler.sendEmptyMessage(11);
								break;
							}
							// The type byte's hex text is parsed as decimal, so byte 01 gives 1
							// and the second label. Hex text with letters throws into the outer
							// catch, and types above 5 leave the prompt without a label.
							int CertType = Integer.parseInt(HexUtil.toHex(data, 0, data.length));
							data = PbocService.emv.EmvGetTlvData(0x9F61);
							if (data == null) {
								PbocService.emv.EmvSetCertVerifyResult(-1);
								service.handler.sendEmptyMessage(11);
								break;
							}
							String message = new String(data, 0, data.length);
							String disp = "请核对证件, ";
							switch (CertType) {
							case 00:
								disp += "身份证:";
								break;
							case 01:
								disp += "军官证:";
								break;
							case 02:
								disp += "护照:";
								break;
							case 03:
								disp += "入境证:";
								break;
							case 04:
								disp += "临时身份证:";
								break;
							case 05:
								disp += "其它证件:";
								break;
							}
							// The prompt and the 9F61 text go to the caller under dispatcher code
							// 4.
							MessageDispatcher.getInstance().send(4, disp, message);
							break;
						}
						default: {
							service.handler.sendEmptyMessage(6);
							break;
						}
					}
				} 
			} else if (msg.what == 7) {
				
				service.state = 7;
				
				int cnt = PbocService.emv.EmvCheckPinCnt();
				String text = "";
				Logger.info(this.getClass(), "pin cnt:" + cnt);
				
				// When EmvCheckPinCnt returns 1, the kernel is given -22 as the plain verify
				// result and verification runs at once.
				if (cnt == 1) {
					PbocService.emv.EmvSetPlainVerifyResult(-22);
					service.handler.sendEmptyMessage(11);
				} else {
					
					// On the first arrival after message 6 the prompt stays empty. Later arrivals
					// choose it from the count: 2 warns that this is the last chance, 4 asks for
					// the offline PIN, and anything else asks for a retry.
					if (service.pinTryFlag == 0) {
						service.pinTryFlag++;
					} else {

						if (cnt == 2) 
						{
							text = "密码错误,请重新输入,这是最后一次机会";
						}
						else
						{
							if(cnt == 4){
								text = "请输入脱机Pin";
							}else
								{text = "密码错误,请重新输入";}
										
						}
						
					}
					
					Logger.info(this.getClass(), "go pboc.PbocVerifyPlainPin");
					PbocService.app.currTran.setPinPrompt(text);
				}
			} else if (msg.what == 8 || msg.what == 9) {
				// 无需处理
			} else if (msg.what == 11) {
				Logger.info(this.getClass(), "begin to PbocHolderVerify");
				int ret = PbocService.emv.EmvDoHolderVerify();
				// -99 goes back to 6 for the next CVM. Other negatives end with that error, and
				// zero or positive moves on to risk management (12).
				if (ret == -99) {
					service.handler.sendEmptyMessage(6);
				} else if (ret < 0) {
					
					if (ret == -11) 
					{
						Logger.info(this.getClass(), "交易拒绝:"+service.errorMessage(ret));
					} 
					
					PbocService.app.currTran.setErrorMsg(service.errorMessage(ret));
					PbocService.app.currTran.setErrorCode(ret);
					service.handler.sendEmptyMessage(9999);
				} else {
					Logger.info(this.getClass(), " PbocHolderVerify ok");
					
					service.handler.sendEmptyMessage(12);
				}
			} else if (msg.what == 12) {//风险管理， 业务处理
				PbocService.emv.EmvRiskManagement();
				Logger.info(this.getClass(), "Emv Trans Proc");
				int iRet = PbocService.emv.EmvTransProc();
				Logger.info(this.getClass(), "Emv Trans Proc:ret = " + iRet );
				// 6 sets service.state to 9000 and posts nothing. 0 ends offline with response
				// code 00, and -31 prepares the online request. -11 and any other value end with
				// the kernel's error.
				if (iRet == 6) 
				{
					service.state = 9000;
				} 
				else if (iRet == 0)
				{
					Logger.info(this.getClass(), "交易结束:"+ service.errorMessage(iRet));
					// On offline approval, the session data is handed to LoadStatus and its timer
					// is scheduled with 500, 1500 and 1 before the result step.
					LoadStatus.getInstance().setData(AppContext.getInstance().session.build());
					LoadStatus.getInstance().getTimer().schedule(500, 1500, 1);
					PbocService.app.currTran.setResponseCode("00");
					PbocService.app.currTran.setErrorMsg(service.errorMessage(iRet));
					PbocService.app.currTran.setErrorCode(iRet);
					service.handler.sendEmptyMessage(9999);
				} 
				else if (iRet == -31)
				{
					CardTransData readCard = new CardTransData(new Intent());
					
					Logger.info(this.getClass(), "准备联机!");
					
					byte[] dfname = PbocService.emv.EmvGetTlvData(0x4F);
					service.prepareOnline();
					byte[] tag9F26 = PbocService.emv.EmvGetTlvData(0x9F26);
					
					if (tag9F26 != null )
						readCard.setArqc(HexUtil.toHex(tag9F26, 0, tag9F26.length));
					
					byte[] tagDF31 = PbocService.emv.EmvGetTlvData(0xDF31);
					if (tagDF31 != null) {
						Logger.info(this.getClass(), "[0xDF31]: " + HexUtil.toHex(tagDF31, 0, tagDF31.length));
						readCard.setCustomByte(tagDF31[0]);
					}
					byte[] tag5F34 = PbocService.emv.EmvGetTlvData(0x5F34);
					if (tag5F34 != null) {
						readCard.setIssuerData(HexUtil.toHex(tag5F34, 0, tag5F34.length));
					}
					
					readCard.setField55(HexUtil.toHex(PbocService.app.fieldTable[55].data, 0, PbocService.app.fieldTable[55].length));
					
					byte[] tag5F21 = PbocService.emv.EmvGetTlvData(0x5F);
					if (tag5F21 != null)
					{
						readCard.setCardSeq(HexUtil.toHex(tag5F21, 0, tag5F21.length));
					}
					
					byte[] scriptResult = PbocService.emv.EmvGetScriptResult();
					if (scriptResult != null) {//脚本结果
						
						readCard.setScriptResult(new String(PbocService.app.fieldTable[55].data) + HexUtil.toHex(scriptResult, 0, scriptResult.length));
					}
					
					
					
					// The request is refused when the AID is longer than 8 bytes, its first 8
					// bytes are A000000333010106, and the transaction is not EC. An AID of exactly
					// 8 bytes always goes online.
					if (!((dfname != null) && (dfname.length > 8) 
							 && ("A000000333010106".equals(HexUtil.toHex(dfname, 0, 8)) && (!(PbocService.app.currTran.isEcTrans()))))) 
					{
						// Before going online, a transaction needing the exception check is put
						// back to state 258 with EC authorized cleared.
						if (PbocService.app.currTran.needsExceptionCheck()) {
							PbocService.app.currTran.setState(258);
							PbocService.app.currTran.setEcAuthorized(false);
						} 
						
						LoadStatus.getInstance().setData(AppContext.getInstance().session.build());
						// The online request goes to the caller under dispatcher code 7; the host
						// reply is handled in 9000 from service.responseIntent.
						MessageDispatcher.getInstance().send(7, readCard.build());
						
					} 
					else 
					{
						PbocService.app.currTran.setErrorMsg("交易拒绝");
						PbocService.app.currTran.setErrorCode(-1);
						service.handler.sendEmptyMessage(9999);
					}
				} else if (iRet == -11) {
					
					Logger.info(this.getClass(), "交易拒绝:"+service.errorMessage(iRet));
					PbocService.app.currTran.setErrorMsg(service.errorMessage(iRet));
					PbocService.app.currTran.setErrorCode(iRet);
					service.handler.sendEmptyMessage(9999);
					
				}  else {
					Logger.info(this.getClass(), "交易异常:"+service.errorMessage(iRet));
					PbocService.app.currTran.setErrorMsg(service.errorMessage(iRet));
					PbocService.app.currTran.setErrorCode(iRet);
					service.handler.sendEmptyMessage(9999);
				}
			} else if (msg.what == 9000) {
				OnlineResponse response = new OnlineResponse(service.responseIntent);
				
				Logger.debug(this.getClass(), "mApp.mCurrTran.getF39RetCode(): "  + PbocService.app.currTran.getRetCode());
				
				String RspCode = response.getRspCode();
				Logger.info(this.getClass(), "RspCode = " + RspCode);
				Logger.info(this.getClass(), "联机后处理---1");
				// 00 and 01 give onlineResult 0 and keep the code. 10, 11, A2, A4, A5 and A6 also
				// give 0 but are passed on as 00. Any other code, such as 05 or null, gives 3.
				if ("01".equals(RspCode))
				{
					byte[] b = PbocService.emv.EmvGetTlvData(0x5A);
					String m_cardNo = new String(b, 0, b.length);
					service.onlineResult = 0;
				} 
				else if ("00".equals(RspCode))
				{
					service.onlineResult = 0;
				}
				else if("10".equals(RspCode))
				{
					service.onlineResult = 0;
					RspCode = "00";
				}
				else if ("11".equals(RspCode))
				{
					service.onlineResult = 0;
					RspCode = "00";
				} 
				else if ("A2".equals(RspCode) || "A4".equals(RspCode)
						|| "A5".equals(RspCode) || "A6".equals(RspCode) )
				{
					service.onlineResult = 0;
					RspCode = "00";
				}
				else 
				{
					service.onlineResult = 3;
				}
				Logger.info(this.getClass(), "联机后处理---2");
				byte[] authData = null;
				if(response.getArpc() != null){
					Logger.info(this.getClass(), "压缩ARPC");
					authData = HexUtil.hexToBytes(response.getArpc(), response.getArpc().length());
				}
				
				byte[] script = null;
				if(response.getScript() != null){
					Logger.info(this.getClass(), "压缩脚本数据");
					script = HexUtil.hexToBytes(response.getScript(), response.getScript().length());
				}
				
				Logger.info(this.getClass(), "联机后处理---3");
				int authDataLen = 0;
				int scriptLen = 0;
				if(authData != null)
				{
					Logger.info(this.getClass(), "ARPC:"+HexUtil.toHex(authData, 0, authData.length));
					authDataLen = authData.length;
				}
				if(script != null)
				{
					Logger.info(this.getClass(), "Script:"+HexUtil.toHex(script, script.length));
					scriptLen = script.length;
					// The script is only checked for a byte 71 or 72 and logged; it is passed to
					// the kernel either way.
					if(!(HexUtil.containsByte(script, (byte)0x71) || HexUtil.containsByte(script, (byte)0x72)))
					{
						Logger.info(this.getClass(), "Script数据不包含脚本数据，请核实！");
					}
					else
					{
						Logger.info(this.getClass(), "Script包含脚本数据，onTransactionResult回调之后，请调用ServiceManager.getInstence().getPboc().getScriptResult()获取脚本执行结果！");
					}
				}
				
				byte[] respCode = null;
				if(RspCode != null)
					respCode = RspCode.getBytes();
				
				Logger.info(this.getClass(), "联机后处理---4");
				Logger.info(this.getClass(), "onlineResult = " + service.onlineResult);
				// respCode is null when RspCode is null, and is then logged as null.
				Logger.info(this.getClass(), "rspCode = " + (respCode != null ? HexUtil.toHex(respCode, respCode.length) : "null"));
				if(authData != null)
					Logger.info(this.getClass(), "authCode = "+HexUtil.toHex(authData, 0, authData.length));
				else
					Logger.info(this.getClass(), "authCode = null");
				Logger.info(this.getClass(), "authCodelen = "+authDataLen);
				if(script != null)
					Logger.info(this.getClass(), "script = "+HexUtil.toHex(script, 0, script.length));
				else
					Logger.info(this.getClass(), "script = null");
            	Logger.info(this.getClass(), "scriptlen = "+scriptLen);
            	
            	Logger.info(this.getClass(), "rspCode2 = " + (respCode != null ? HexUtil.toHex(respCode, respCode.length) : "null"));
            	
				// The kernel gets the online result, the response code bytes, an empty array with
				// length 0, and the ARPC and script with their lengths (0 when absent).
				int ret = PbocService.emv.EmvOnlineTrans(service.onlineResult, respCode, "".getBytes(),
						0, authData, authDataLen, script, scriptLen);
				
				Logger.debug(this.getClass(), " mPosEmv.EmvOnlineTrans() >>>>> ret :" + ret);
				
				
				// 用当前 TVR 替换保存文件中 55 域的 95 标签
				byte[] tvr = PbocService.emv.EmvGetTlvData(149);
				HashMap scriptmap = new HashMap();
				scriptmap = ScriptStore.load("/data/data/com.android.cuppos_aidl/ScriptResultoffline.dat");
				Logger.debug(this.getClass(), ">>>>>script data >>>>" + scriptmap);
				if(scriptmap != null)
				{
					Logger.debug(this.getClass(), ">>>>>script data f55>>>>");
					String f55 = (String)scriptmap.get("field55");
					if(f55 != null)
					{	
						// The first "9505" in field 55 and the 10 hex digits after it are cut out,
						// then 9505 and the current TVR's first 10 hex digits are appended. For
						// example, "82027C00" + "9505" + "8000000000" + "9A03" becomes
						// "82027C009A03" plus the new TVR; nothing is saved when "9505" is absent.
						int pos = f55.indexOf("9505");
						if(pos >= 0)
						{
							f55 = f55.substring(0, pos) + f55.substring(pos+14);
							ScriptStore.save(0, "/data/data/com.android.cuppos_aidl/ScriptResultoffline.dat", "field55", f55+"9505"+HexUtil.toHex(tvr, 0, tvr.length).substring(0,10));
						}	
					}				
				}
				if(scriptmap != null)
					scriptmap.clear();
				HashMap revmap = new HashMap();
				// The same TVR replacement is applied to the field 55 in reverse.dat.
				revmap = ScriptStore.load("/data/data/com.android.cuppos_aidl/reverse.dat");
				if(revmap != null)
				{
					
					String f55 = (String)revmap.get("field55");
					if(f55 != null)
					{	
						int pos = f55.indexOf("9505");
						if(pos >= 0)
						{
							f55 = f55.substring(0, pos) + f55.substring(pos+14);
							ScriptStore.save(0, "/data/data/com.android.cuppos_aidl/reverse.dat", "field55", f55+"9505"+HexUtil.toHex(tvr, 0, tvr.length).substring(0,10));
						}	
					}				
				}
				// For EC transactions the balance is re-read after the online step.
				if(PbocService.app.currTran.isEcTrans())
				{
					int bal = PbocService.emv.EmvReadEcBalance();
					PbocService.app.currTran.setBalance(""+bal);
				}
				byte[] scriptData = PbocService.emv.EmvGetScriptResult();
				if(scriptData != null)
				{
					Logger.info(this.getClass(), "scriptresult: " + HexUtil.toHex(scriptData, 0, scriptData.length));
				}else
					Logger.info(this.getClass(), "criptresult  is null... ");
				
				// The script result is passed through ConvertUtil.encodeBytes into a 256-byte
				// buffer, and stored on the transaction only when present.
				byte[] tempresult = new byte[256];
				if(scriptData != null)
					ConvertUtil.encodeBytes((short)-8399, scriptData, 0, tempresult, 0, scriptData.length);
				if(scriptData != null)
					PbocService.app.currTran.setScriptResult(tempresult);
				if(PbocService.app.currTran.isEcTrans())
				{
					tvr = PbocService.emv.EmvGetTlvData(149);
					// For EC transactions, bit 0x20 or 0x10 of TVR byte index 4 ends the
					// transaction as failed with -1; 0x30 or 0x10 matches, 0x40 does not.
					if(tvr != null && (((((int)tvr[4])& 0xFF) & (1<<5)) == 1<<5 || ((((int)tvr[4])& 0xFF) & (1<<4)) == 1<<4))
					{
						String Voucher = new String(PbocService.app.printFields[11].data);
						Logger.debug(this.getClass(), "Voucher: " + Voucher);
						
						if(PbocService.app.currTran.getState() == 290)
						{
							PbocService.app.printer.setPrintCode("106");
						}
						
						byte[] atc = PbocService.emv.EmvGetTlvData(0x9F36);
						// For EC cash, the ATC is saved as the TLV string 9F3602 followed by its
						// hex.
						if(PbocService.app.currTran.isEcCash())
						{
							String atcTlv = "9F3602"+HexUtil.toHex(atc, 0, atc.length);
							ScriptStore.save("atc", atcTlv);
						}
						
						PbocService.app.currTran.setErrorMsg("交易失败");
						PbocService.app.currTran.setErrorCode(-1);
						service.handler.sendEmptyMessage(9999);
						return;
					}
				}
				Logger.debug(this.getClass(), "  ret :" + ret);
				// On success, a field 55 string with 9F26 and 9F27 is built locally, and the flow
				// continues to the shared ending below.
				if (ret == 0) 
				{
					byte[] AppCry = PbocService.emv.EmvGetTlvData(0x9F26);
					
					String field55 = "";
					if(AppCry != null)//9F26
					{
						field55 += ("9F2608" + HexUtil.toHex(AppCry, 0, AppCry.length));
					}
					
					//9F27 cid
					byte[] tmp_27 = PbocService.emv.EmvGetTlvData(0x9F27);
					field55 += ("9F2701" + HexUtil.toHex(tmp_27, 0, tmp_27.length));
					
					tvr = PbocService.emv.EmvGetTlvData(149);
					if (tvr != null) 
					{
						byte tvr4 = tvr[4];
					} 
					
				} 
				else if( ret == -11 && service.onlineResult == 0) 
				{
					byte[] atc = null;
					if( PbocService.app.currTran.isEcCash())
					{
						atc = PbocService.emv.EmvGetTlvData(0x9F36);
					}
					if (authData == null) 
					{
						PbocService.app.currTran.setErrorMsg("交易失败,请联系发卡行");
						PbocService.app.currTran.setErrorCode(-1);
						service.handler.sendEmptyMessage(9999);
						return;
					} 
					
					tvr = PbocService.emv.EmvGetTlvData(0x95);
					if(tvr != null && ((((int)(0xff) & tvr[4])) & (1<<6)) == (1<<6))
					{
						PbocService.app.currTran.setErrorMsg("交易失败,请联系发卡行");
						PbocService.app.currTran.setErrorCode(-1);
						service.handler.sendEmptyMessage(9999);
						return;
					}
				} 
				
				PbocService.app.currTran.setErrorMsg(service.errorMessage(ret));
				// A host decline (onlineResult 3) is reported as -99 whatever the kernel returned;
				// otherwise the kernel's code is kept.
				if(service.onlineResult == 3)
					PbocService.app.currTran.setErrorCode(-99);
				else
					PbocService.app.currTran.setErrorCode(ret);
				
				service.handler.sendEmptyMessage(9999);
			} else if (msg.what == 9998) {
				// Sends dispatcher code 0 with state PBOC and code 65281, then marks the
				// transaction as EC cash.
				Intent intent = new Intent();
				intent.putExtra("state", "PBOC");
				intent.putExtra("code", 65281);
				MessageDispatcher.getInstance().send(0, intent);
				
				PbocService.app.currTran.setEcCash(true);
			} else if (msg.what == 2000) {
				// 读取电子现金余额
				int bal = PbocService.emv.EmvReadEcBalance();
				Logger.debug(this.getClass(), "balance:" + bal);
				// A negative balance is reported with code 65292; otherwise the balance goes to
				// the caller under dispatcher code 10.
				if (bal < 0) {
					Intent intent = new Intent();
					intent.putExtra("state", "PBOC");
					intent.putExtra("code", 65292);
					MessageDispatcher.getInstance().send(0, intent);
				} else {
					BalanceResponse balance = new BalanceResponse(new Intent());
					PbocService.app.currTran.setBalance(String.valueOf(bal));
					balance.setBalance("156", bal);
					MessageDispatcher.getInstance().send(10, balance.build());
				}
			} else if (msg.what == 3000) {
				// 读取交易明细
				QueryResult query = new QueryResult(new Intent());
				Logger.debug(this.getClass(), "开始读取交易明细数据");
				Logger.debug(this.getClass(), "iLogIndex :" + service.logIndex);
				// Each log record becomes one indexed entry, and the count is the number of
				// records.
				List records = service.readLogRecords();
				for (int i = 0; i < records.size(); i++) {
					query.setRecord(i, (String) records.get(i));
				}
				query.setCount(records.size());
				MessageDispatcher.getInstance().send(11, query.build());
				return;
			} else if (msg.what == 9999) {
				// Every tag is read and hex-encoded, except the label and preferred name, which
				// are decoded as GBK; a tag the kernel lacks gives null.
				byte[] tvrData = PbocService.emv.EmvGetTlvData(0x95);
				String tvr = null;
				if (tvrData != null)
					tvr = HexUtil.toHex(tvrData, 0, tvrData.length);
				
				byte[] tsiData = PbocService.emv.EmvGetTlvData(0x9B);
				String tsi = null;
				if (tsiData != null)
					tsi = HexUtil.toHex(tsiData, 0, tsiData.length);
				
				byte[] TCData = PbocService.emv.EmvGetTlvData(0x9F26);
				String TCHEX = null;
				if (TCData != null) {
					TCHEX = HexUtil.toHex(TCData, 0, TCData.length);
				}
				byte[] AIDData = PbocService.emv.EmvGetTlvData(0x84);
				String AIDHEX = null;
				if (AIDData != null) {
					AIDHEX = HexUtil.toHex(AIDData, 0, AIDData.length);
				}
				byte[] atcData = PbocService.emv.EmvGetTlvData(0x9F36);
				String atc = null;
				if (atcData != null) {
					atc = HexUtil.toHex(atcData, 0, atcData.length);
				}
				
				byte[] appLabel = PbocService.emv.EmvGetTlvData(0x50);
				String label = null;
				try {
					if(appLabel != null)
						label = new String(appLabel, "GBK");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				byte[] appPreferrD = PbocService.emv.EmvGetTlvData(0xFF21);
				String appPreferr = null;
				try {
					if(appPreferrD != null)
						appPreferr = new String(appPreferrD,"GBK");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				byte[] iadData = PbocService.emv.EmvGetTlvData(0x9F10);
				String iad = null;
				if (iadData != null) {
					iad = HexUtil.toHex(iadData, 0, iadData.length);
				}
				byte[] aipData = PbocService.emv.EmvGetTlvData(0x82);
				String aip = null;
				if (aipData != null) {
					aip = HexUtil.toHex(aipData, 0, aipData.length);
				}
				byte[] psnData = PbocService.emv.EmvGetTlvData(0x5F34);
				String psn = null;
				if (psnData != null) {
					psn = HexUtil.toHex(psnData, 0, psnData.length);
				}
				byte[] unprData = PbocService.emv.EmvGetTlvData(0x9F37);
				String unpr = null;
				if (unprData != null) {
					unpr = HexUtil.toHex(unprData, 0, unprData.length);
				}
				byte[] cvmrData = PbocService.emv.EmvGetTlvData(0x9F34);
				String cvmr = null;
				if (cvmrData != null) {
					cvmr = HexUtil.toHex(cvmrData,0,cvmrData.length);
				}
				byte[] termCapData = PbocService.emv.EmvGetTlvData(0x9F33);
				String termCap = null;
				if(termCapData != null)
				{
					termCap = HexUtil.toHex(termCapData,0,termCapData.length);
				}
				PbocService.app.currTran.setTvr(tvr);
				PbocService.app.currTran.setTsi(tsi);
				Logger.debug(this.getClass(), "  ### ALDER ###   mApp.mCurrTran.getIcResult() :"  + PbocService.app.currTran.getErrorMsg());
				// Success is decided only by the error message text being "批准", and error codes
				// are not checked here. Success sends code 8 with 513 and the tag values; anything
				// else sends 8 with 516 and an empty intent.
				if (PbocService.app.currTran.getErrorMsg().equals("批准")) {

					
					Intent resultIntent = new Intent();
					resultIntent.putExtra("TC", TCHEX);
					resultIntent.putExtra("TVR", tvr);
					resultIntent.putExtra("AID", AIDHEX);
					resultIntent.putExtra("ATC", atc);
					resultIntent.putExtra("TSI", tsi);
					Logger.debug(this.getClass(), "APP_LABEL = " + label);
					resultIntent.putExtra("APP_LABEL", label);
					resultIntent.putExtra("APN", appPreferr);
					resultIntent.putExtra("IAD", iad);
					resultIntent.putExtra("AIP", aip);
					resultIntent.putExtra("CSN", psn);
					resultIntent.putExtra("Unpr Num", unpr);
					resultIntent.putExtra("CVMR", cvmr);
					resultIntent.putExtra("Term Cap",termCap);
					FinishResult output = new FinishResult(resultIntent);
					output.setStatus(0);
					byte[] tag9F26 = PbocService.emv.EmvGetTlvData(0x9F26);
					if (tag9F26 != null) {
						Logger.debug(this.getClass(), "0x9F26[outdata]:"+tag9F26);
						// Only the first 8 bytes of 9F26 go into the ARQC field.
						output.setArqc(HexUtil.toHex(tag9F26, 0, 8));
					}
					Logger.debug(this.getClass(), "[getIssuerScript]:"+PbocService.app.currTran.getIssuerScript());
					if (PbocService.app.currTran.getIssuerScript() != null) {
						output.setIssuerScript(HexUtil.toHex(PbocService.app.currTran.getIssuerScript(), 0, PbocService.app.currTran.getIssuerScript().length));
					}
					Logger.debug(this.getClass(), "onTransactionResult----11");

					byte[] script = service.getFieldBytes();
					output.setScript(HexUtil.toHex(script, 0, script.length));
					MessageDispatcher.getInstance().send(8, 513, output.build());
				} else {
					
					MessageDispatcher.getInstance().send(8, 516, new Intent());
				}
			}
		}
		catch (Exception e)
		{
			// Any exception from a step ends the transaction here with dispatcher code 0, state
			// PBOC and code 65297; no message is posted.
			Logger.info(this.getClass(), "PBOC流程出错" + e.getMessage());
			Intent intent = new Intent();
		    intent.putExtra("state", "PBOC");
		    intent.putExtra("code", 65297);
		    MessageDispatcher.getInstance().send(0, intent);
		}
	}
}
