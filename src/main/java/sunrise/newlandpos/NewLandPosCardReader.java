/*
 * Talks to a CPU card in slot IC1 through a Newland device manager and acts as the APDU channel
 * handed to SimCardReader for SIM, bank and stored-value card work. connectDevice initialises and
 * connects the static manager and fetches the IC card module. When the connection event reports
 * success, it notifies the registered listener through iRegisterICCardListerReady. Most read and
 * write methods power the card on, build a SimCardReader on this object and power the card off
 * afterwards. transmitCard forwards each APDU to the module with a 30-second timeout.
 */
package sunrise.newlandpos;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.newland.me.ConnUtils;
import com.newland.me.DeviceManager;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.ModuleType;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.iccard.ICCardModule;
import com.newland.mtype.module.common.iccard.ICCardSlot;
import com.newland.mtype.module.common.iccard.ICCardType;
import com.newland.mtypex.nseries.NSConnV100ConnParams;
import com.renletro.icardreader.model.IDReadCardInfo;
import com.renletro.icardreader.tools.ISimCardReader;
import com.renletro.icardreader.tools.SimCardReader;

import java.util.concurrent.TimeUnit;

import sunrise.wangpos.IRegisterICCardLister;

/**
 * CPU卡读写器
 * 
 */
public class NewLandPosCardReader implements ISimCardReader {
	private ICCardModule cardModule;
	/**
	 * Static, so every instance shares one manager: the last connectDevice call replaces it, and
	 * disconnectDevice disconnects whichever is current.
	 */
	private static DeviceManager manager;
	/**
	 * Must be set before the connection succeeds, since the success event calls ready() on it with
	 * no null check.
	 */
	private IRegisterICCardLister cardLister;
	
	
	public boolean connectDevice(final Context context){
		boolean result=true;
		try {
			manager = ConnUtils.getDeviceManager();
			// Any exception from init, connect or the module lookup is logged as "not newlandpos"
			// and reported as false, leaving cardModule unset.
			manager.init(context, "com.newland.me.K21Driver",
					new NSConnV100ConnParams(),
					new DeviceEventListener<ConnectionCloseEvent>() {
						@Override
						public void onEvent(ConnectionCloseEvent event,
								Handler handler) {
							if (event.isSuccess()) {
								Log.d("DEBUG","onEvent() - 连接成功");
								iRegisterICCardListerReady();
							} else if (event.isFailed()) {
								Log.d("DEBUG","onEvent() - 连接失败");
							}
						}
			
						@Override
						public Handler getUIHandler() {
							return null;
						}
			
					});
			manager.connect();
			manager.getDevice().setBundle(new NSConnV100ConnParams());
			// The only place cardModule is assigned, so every card method requires connectDevice
			// to have got this far.
			cardModule = (ICCardModule)manager.getDevice().getStandardModule(ModuleType.COMMON_ICCARDREADER);
		} catch (Exception e) {
			Log.d(this.getClass().getName(),"not newlandpos");
			result = false;
		}
		return result;
	}
	
	public void disconnectDevice(){
		try {
			manager.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void iRegisterICCardListerReady(){
		cardLister.ready();
	}
	
	/**
	 * 写入imsi
	 */
	private int writeIMSItoUnicom(String IMSI) {
		// Returns the writeIMSI result, -2 on power-on failure, or 0 on an exception; the card
		// stays powered on afterwards.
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
			cardModule.powerOff(ICCardSlot.IC1, ICCardType.CPUCARD);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean cardPowerOn() {
		// Success needs a non-empty answer from powerOn; a null or empty array, or any exception,
		// yields false.
		boolean result = false;
		try {
			byte[] bs = cardModule.powerOn(ICCardSlot.IC1, ICCardType.CPUCARD);
			if(bs != null && bs.length > 0){
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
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

	public IDReadCardInfo readCardInfo() {
		IDReadCardInfo iDReadCardInfo = new IDReadCardInfo();
		try {
			// The card is always powered off in finally. CARDTYPE reflects whether queryImsi
			// returned "-1", and retCode and ICCID depend only on queryUsimNo.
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
		} finally {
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
			// On "-1" the card is power-cycled and the alternate readMobileCardSM_hb read is
			// tried; a second power-on failure gives "-2".
			if (imsiResult.equals("-1")) {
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

	public int readSimICCID(byte[] iccid) {
		int result = 0;
		try {
			IDReadCardInfo iDReadCardInfo = readCardInfo();
			result = -1;
			// Only retCode "0" yields 1 or 0. The ICCID bytes are copied into iccid, which must be
			// long enough or the catch turns the result into -1.
			if (iDReadCardInfo.retCode.equals("0")) {
				if (iDReadCardInfo.CARDTYPE.equals("1")) {
					result = 1;
					System.arraycopy(iDReadCardInfo.ICCID.getBytes(), 0, iccid,
							0, iDReadCardInfo.ICCID.getBytes().length);
				} else if (iDReadCardInfo.CARDTYPE.equals("0")) {
					result = 0;
					System.arraycopy(iDReadCardInfo.ICCID.getBytes(), 0, iccid,
							0, iDReadCardInfo.ICCID.getBytes().length);
				}
			}
		} catch (Exception e) {
			result = -1;
			e.printStackTrace();
		}
		return result;
	}

	public void setRegisterICCardLister(IRegisterICCardLister cardLister) {
		this.cardLister = cardLister;
	}
	
	@Override
	public byte[] transmitCard(byte[] data) {
		// Exceptions from call are not caught here and reach the calling SimCardReader method; the
		// command may block for up to 30 seconds.
		byte[] response = cardModule.call(ICCardSlot.IC1, ICCardType.CPUCARD, data, 30L, TimeUnit.SECONDS);
		return response;
	}
	
	/**
	 * 写自己短信中心号码
	 * @param smsNo	短信中心号码
	 * @param others	后续参数
	 */
	public int writeMSGNumber(String smsNo, byte others) {
		int result = 0;
		try {
			// The early return still passes through finally, which powers the card off; an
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

	/**
	 * Returns "0" on success. Any other insertCard result is expected to look like "text||code",
	 * and the code after the first "||" is returned unchanged, so "E||-4" gives "-4". A power-on
	 * failure, a result without "||", or a null result all give "-3". The card is powered off in
	 * finally on every path, including the return inside try.
	 */
	public String writeScaleCard(String cardNo,String cardCode,String cardAmt,String cardTraceNo){
		String writeResult = "";
		try{
			if(!cardPowerOn()){
				writeResult = "-3";
			}else{
				SimCardReader simReader = new SimCardReader(this);
				writeResult = simReader.insertCard(cardNo, cardCode, cardAmt, cardTraceNo);
				Log.d("DEBUG",""+writeResult);
				if("0".equals(writeResult)){//写卡成功
					writeResult = "0";
				}else{
					// split takes a regular expression, so both pipes are escaped.
					String errorcode = writeResult.split("\\|\\|")[1];
					if("-2".equals(errorcode)){
						writeResult = "-2";
					}else if("-4".equals(errorcode)){
						writeResult = "-4";
					}else if("-3".equals(errorcode)){
						writeResult = "-3";
					}else{
						writeResult = errorcode;
					}
						
				}
			}
			return writeResult;
		}catch(Exception e){
			e.printStackTrace();
			writeResult = "-3";
		}finally{
			cardPowerOff();
		}
		return writeResult;
	}
	
	public boolean writeSimCard(String IMSI, String smsNo) {
		boolean result = false;

		System.out.println("写入IMSI:" + IMSI + ",smsNo:" + smsNo);
		// The SMS number is written only if the IMSI write returns 1, and both must return 1 for
		// true.
		if (writeIMSItoUnicom(IMSI) == 1 && writeMSGNumber(smsNo, (byte) 0) == 1) {
			result = true;
		}
		return result;
	}
}
