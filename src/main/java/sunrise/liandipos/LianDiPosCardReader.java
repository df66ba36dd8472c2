/*
 * Drives a CPU card through a card-search service and lends itself to SimCardReader as the APDU
 * channel for SIM and bank card reads and writes. searchCard logs in and starts a search. When a
 * card is detected, the driver fetched under the name "CPU" is configured with the shared slot and
 * mode, and the registered listener is told the card is ready. Most read and write methods then
 * power the card on, build a SimCardReader on this object and power the card off again. Failures
 * come back as string or int codes, with "-2" for a failed power-on in most of them.
 */
package sunrise.liandipos;

import android.content.Context;

import com.landicorp.android.eptapi.DeviceService;
import com.renletro.card.CpuCardDriver;
import com.renletro.card.CardDriver;
import com.renletro.search.CardSearcher;
import com.renletro.search.SearchListener;
import com.renletro.exceptions.DeviceException;
import com.renletro.exceptions.Logger;
import com.renletro.data.ByteData;
import com.renletro.data.PowerOnInfo;
import com.renletro.icardreader.model.IDReadCardInfo;
import com.renletro.icardreader.tools.ISimCardReader;
import com.renletro.icardreader.tools.SimCardReader;

import sunrise.wangpos.IRegisterICCardLister;

/**
 * CPU卡读写器
 */
public class LianDiPosCardReader implements ISimCardReader{
	/**
	 * Assigned only in executeAsCpuCard when a card is detected; transmitCard and the power
	 * methods dereference it, so a card must have been detected first.
	 */
	private CpuCardDriver cpuCard;
	// 卡座号
	private static int cardSlot = 6;
	// 卡协议类型
	private static int cardMode = 2;
	/**
	 * Must be set before a card is detected, because onCardDetected calls ready() on it directly.
	 */
	IRegisterICCardLister cardLister;
	
	/**
	 * 停止搜索读卡器
	 */
	public void stopSearch(){
        try {
        	// Called both by clients and from the error paths of searchCard and transmitCard; a
        	// failure to stop is only printed.
        	CardSearcher.getInstance().stopSearch();
        } catch (DeviceException e2) {
            e2.printStackTrace();
        }

	}
	
	public void setRegisterICCardLister(IRegisterICCardLister cardLister){
		this.cardLister = cardLister;
	}
	/**
	 * 搜索芯片卡
	 */
	public void searchCard(Context context){
		try {
			// Login happens before the search starts. Any of the four caught exception types ends
			// the method with a stack trace, and only a DeviceException also stops the search.
			DeviceService.login(context);
			CardSearcher.getInstance().startSearch(new SearchListener() {
			
				@Override
				public void onCardDetected() {
					try {
						// The driver is configured before ready() is signalled, so the listener
						// can use the card methods at once; if configuring throws, ready() is
						// skipped and the search is stopped.
						executeAsCpuCard(getProvider().getDriver("CPU"));
						cardLister.ready();
					} catch (DeviceException ex) {
						ex.printStackTrace();
						stopSearch();
					}
				}
			
				@Override
				public void onError(int code) {
				}
			
				@Override
				public void onInterrupted() {
				}
			});
		} catch (DeviceException e2) {
			e2.printStackTrace();
			stopSearch();
		} catch (Logger e) {
			e.printStackTrace();
		} catch (com.renletro.exceptions.SessionException e) {
			e.printStackTrace();
		} catch (com.renletro.exceptions.ProcessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 执行cpu卡
	 * @param cardDevice
	 * @throws DeviceException
	 */
	final void executeAsCpuCard(CardDriver cardDevice) throws DeviceException {
		cpuCard = new CpuCardDriver();
     	// The cast throws ClassCastException, not DeviceException, if the provider returns a
     	// driver of another type.
     	cpuCard = (CpuCardDriver) cardDevice;
     	cpuCard.setSlot(cardSlot);
     	cpuCard.setMode(cardMode);
	}
	
	@Override
	public byte[] transmitCard(byte[] command) {
		byte response[] = null;
		try {
			ByteData responseData = new ByteData();
			// The response arrives through the ByteData out-parameter; on DeviceException the
			// search is stopped and null is returned, so callers must handle null.
			cpuCard.exchangeApdu(command, responseData);
			byte temp[] = responseData.getData();
			response = temp;
		} catch (DeviceException esam) {
			stopSearch();
		}
		return response;
	}

	/**
	 * 写入imsi
	 */
	private int writeIMSItoUnicom(String IMSI) {
		// Returns the writeIMSI result, -2 when power-on fails, or 0 if an exception is thrown.
		// Unlike writeMSGNumber, it does not power the card off afterwards.
		int result = 0;
		try {
			if (!cardPowerOn()) {
				return Integer.parseInt("-2");
			} else {
				SimCardReader simReader = new SimCardReader(this);
				result = simReader.writeIMSI(IMSI);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
	public void cardPowerOff() {
		try {
			cpuCard.powerOff();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean cardPowerOn() {
		// Counts as success unless powerOn throws DeviceException; the reset data in transmitApdu
		// and addition is not inspected.
		boolean result = true;
		ByteData transmitApdu = new ByteData();
		PowerOnInfo addition = new PowerOnInfo();
		try {
			cpuCard.powerOn(transmitApdu, addition);
		} catch (DeviceException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	public String readBankCardNum() {
		String imsiResult = "";
		if (!cardPowerOn()) {
			imsiResult = IDReadCardInfo.RES_CARD_FAILED;
		} else {
			SimCardReader simReader = new SimCardReader(this);
			imsiResult = simReader.readBankCardNum();
			cardPowerOff();
		}
		return imsiResult;
	}

	/**
	 * CARDTYPE becomes "1" when queryImsi returns "-1" and "0" otherwise, while retCode and ICCID
	 * depend only on queryUsimNo. The finally block powers the card off on every path, including
	 * the early return with "-2".
	 */
	public IDReadCardInfo readCardInfo() {
		IDReadCardInfo iDReadCardInfo = new IDReadCardInfo();
		try {
			if (!cardPowerOn()) {
				iDReadCardInfo.retCode = "-2";
				return iDReadCardInfo;
			} else {
				SimCardReader simReader = new SimCardReader(this);
				String imsiResult = "";
				String usimno = "";
				imsiResult = simReader.queryImsi();
				usimno = simReader.queryUsimNo();
				if ("-1".equalsIgnoreCase(imsiResult)) {
					iDReadCardInfo.CARDTYPE = "1";
				} else {
					iDReadCardInfo.CARDTYPE = "0";
				}
				if ("-1".equalsIgnoreCase(usimno)) {
					iDReadCardInfo.retCode = IDReadCardInfo.RES_CARD_FAILED;
					iDReadCardInfo.ICCID = "";
				} else {
					iDReadCardInfo.retCode = IDReadCardInfo.RES_CARD_SUCCESS;
					iDReadCardInfo.ICCID = usimno;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			iDReadCardInfo.retCode = IDReadCardInfo.RES_CARD_FAILED;
		}finally{
			cardPowerOff();
		}
		return iDReadCardInfo;
	}

	public String readMobileCardInfo() {
		String imsiResult = "";
		if (!cardPowerOn()) {
			imsiResult = "-2";
		} else {
			SimCardReader simReader = new SimCardReader(this);
			imsiResult = simReader.readMobileCardInfo();
			cardPowerOff();
		}
		return imsiResult;
	}

	public String readMobileICCardSN() {
		String imsiResult = "";
		if (!cardPowerOn()) {
			imsiResult = "-2";
		} else {
			SimCardReader simReader = new SimCardReader(this);
			imsiResult = simReader.readMobileCardSM();
			cardPowerOff();
			// A "-1" from the first read triggers a power cycle and a second attempt with
			// readMobileCardSM_hb on the same SimCardReader; a second power-on failure gives "-2".
			if(imsiResult.equals("-1")){
				if (!cardPowerOn()) {
					imsiResult = "-2";
				} else {
					imsiResult = simReader.readMobileCardSM_hb();
					cardPowerOff();
				}
			}
		}
		return imsiResult;
	}

	/**
	 * Returns the card type (1 or 0) only when retCode equals "0", otherwise -1. The ICCID bytes
	 * in the platform charset are copied to the start of iccid, so a 20-character ICCID needs an
	 * array of at least 20 bytes, or the exception turns the result into -1.
	 */
	public int readSimICCID(byte[] iccid) {
		int result = 0;
		try {
			IDReadCardInfo iDReadCardInfo = readCardInfo();
			result = -1;
			if (iDReadCardInfo.retCode.equals("0")) {
				if (iDReadCardInfo.CARDTYPE.equals("1")) {
					result = 1;
					System.arraycopy(iDReadCardInfo.ICCID.getBytes(),0,iccid,0,iDReadCardInfo.ICCID.getBytes().length);
				} else if (iDReadCardInfo.CARDTYPE.equals("0")) {
					result = 0;
					System.arraycopy(iDReadCardInfo.ICCID.getBytes(),0,iccid,0,iDReadCardInfo.ICCID.getBytes().length);
				}
			}
		} catch (Exception e) {
			result = -1;
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 写自己短信中心号码
	 * @param smsNo	短信中心号码
	 * @param others	后续参数
	 */
	public int writeMSGNumber(String smsNo, byte others) {
		int result = 0;
		try {
			// The early return still runs the finally block, so the card is powered off; an
			// exception leaves the result at 0.
			if (!cardPowerOn()) {
				return Integer.parseInt("-2");
			} else {
				SimCardReader simReader = new SimCardReader(this);
				result = simReader.writeMSGNumber(smsNo, others);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			cardPowerOff();
		}
		return result;
	}
	
	/**
	 * 写手机卡
	 */
	public String writeMobileCard(String IMSI) {
		String imsiResult = "";
		if (!cardPowerOn()) {
			imsiResult = "-2";
		} else {
			SimCardReader simReader = new SimCardReader(this);
			imsiResult = simReader.writeMobileCard(IMSI);
			cardPowerOff();
		}
		return imsiResult;
	}

	public boolean writeSimCard(String IMSI, String smsNo) {
		boolean result = false;

		System.out.println("写入IMSI:" + IMSI + ",smsNo:" + smsNo);
		// Both writes must return 1. The && skips the SMS number when the IMSI write fails; if the
		// IMSI write succeeds, writeMSGNumber powers the card on again over the still-powered
		// card.
		if (writeIMSItoUnicom(IMSI) == 1 && writeMSGNumber(smsNo, (byte) 0) == 1) {
			result = true;
		}
		return result;
	}

}
