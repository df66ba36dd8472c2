/*
 * Lets SimCardReader drive SIM, mobile and bank cards over a Logger-backed Bluetooth link by
 * passing this object to it as an ISimCardReader. registerBluePos sets the connected flag that
 * most query and write methods check first. Those methods then power the card on and build a
 * SimCardReader around this object, which sends its commands back through transmitCard. Most of
 * them also close the reader in a finally block, which clears the flag, so registerBluePos must
 * run again before the next such call. Failures come back as IDReadCardInfo result codes or as
 * strings such as "-1", "-2" or "-3".
 */
package sunrise.bluetooth;

import android.content.Context;
import android.util.Log;

import com.renletro.util.HexUtil;
import com.renletro.icardreader.model.IDReadCardInfo;
import com.renletro.icardreader.tools.ISimCardReader;
import com.renletro.icardreader.tools.SimCardReader;
import com.renletro.reader.Logger;

/**
 * 蓝牙SIM卡读写器
 */

public class SRBtPosReader implements ISimCardReader{
    private String logTag = this.getClass().getName();
    private Logger reader;
    /**
     * True only between a successful registerBluePos and the next closedReader; the guarded
     * methods return a no-device code while it is false.
     */
    private boolean connected = false;

    public SRBtPosReader(Context ctx){
        reader = new Logger(ctx);
    }


    /**
     * 断开读卡器连接
     */
    public void closedReader(){
        System.out.println("关闭阅读器");
        try{
            reader.close();
        }catch(Exception e){
            e.printStackTrace();
        }
        connected = false;
    }

    /**
     @description 连接蓝牙读卡器（注册）
     @return true -成功连接，则返回true;否则false
     */
    public boolean registerBluePos(String bluetoothAddress){
        boolean pairResult=reader.register(bluetoothAddress);
        connected = pairResult;
        return pairResult;
    }

	@Override
	public void cardPowerOff() {
		reader.powerOff();
	}

	@Override
	public boolean cardPowerOn() {
		return reader.powerOn();
	}

	@Override
	public byte[] transmitCard(byte[] transmitBuffer) {
		String text = HexUtil.toHex(transmitBuffer, 0, 0, transmitBuffer.length);
		String recvText = reader.transmit(text);
		Log.d(logTag, text+"\n"+recvText);
		byte[] recv =  HexUtil.hexToBytes(recvText);
		return recv;
	}

	/**
	 * Same steps as writeIMSI, but the reader is not closed, so writeSimCard can follow it with
	 * writeMSGNumber while the connected flag is still set. Integer.parseInt needs the result-code
	 * constants to be numeric text. Any exception leaves the result at 0.
	 */
	private int writeIMSItoUnicom(String imis){
		int ret = 0;
		try{
			if( connected == false ){//未成功连接蓝牙卡读取设备
				Log.e(logTag, "未连接写卡器");
				ret =  Integer.parseInt(IDReadCardInfo.RES_CARD_NO_DERVICE);
				return ret;
			}
			if(cardPowerOn()==false){//失败
				Log.e(logTag, "上电失败");
				ret = Integer.parseInt(IDReadCardInfo.RES_CARD_FAILED);
			}else{
				SimCardReader cardReader = new SimCardReader(this);
				ret = cardReader.writeIMSI(imis);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Returns "-1" if the query throws. The finally block closes the reader even on the early
	 * no-device return.
	 */
	public String queryImsi() {
		String ret = "-1";
		try{
			if( connected == false){//未成功连接蓝牙卡读取设备
				ret = IDReadCardInfo.RES_CARD_NO_DERVICE;
				return ret;
			}
			if(cardPowerOn()==false){//失败
				ret = IDReadCardInfo.RES_CARD_FAILED;
			}else{
				SimCardReader cardReader = new SimCardReader(this);
				ret = cardReader.queryImsi();
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			closedReader();
		}
		return ret;
	}

	public int writeIMSI(String imis) {
		int ret = 0;
		try{
			if( connected == false ){//未成功连接蓝牙卡读取设备
				ret = Integer.parseInt(IDReadCardInfo.RES_CARD_NO_DERVICE);
				return ret;
			}
			if(cardPowerOn()==false){//失败
				ret = Integer.parseInt(IDReadCardInfo.RES_CARD_FAILED);
			}else{
				SimCardReader cardReader = new SimCardReader(this);
				ret = cardReader.writeIMSI(imis);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			closedReader();
		}
		return ret;
	}

	public String queryPhoneNumber() {
		String ret = "-1";
		try{
			if( connected == false){//未成功连接蓝牙卡读取设备
				ret = IDReadCardInfo.RES_CARD_NO_DERVICE;
				return ret;
			}
			if(cardPowerOn()==false){//失败
				ret = IDReadCardInfo.RES_CARD_FAILED;
			}else{
				SimCardReader cardReader = new SimCardReader(this);
				ret = cardReader.queryPhoneNumber();
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			closedReader();
		}
		return ret;
	}

	public String queryUsimNo() {
		String ret = "-1";
		try{
			if( connected == false){//未成功连接蓝牙卡读取设备
				ret = IDReadCardInfo.RES_CARD_NO_DERVICE;
				return ret;
			}
			if(cardPowerOn()==false){//失败
				ret = IDReadCardInfo.RES_CARD_FAILED;
			}else{
				SimCardReader cardReader = new SimCardReader(this);
				ret = cardReader.queryUsimNo();
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			closedReader();
		}
		return ret;
	}

	public int writeMSGNumber(String smsNo,byte flag) {
		int ret = 0;
		try{
			if( connected == false ){//未成功连接蓝牙卡读取设备
				Log.e(logTag, "未连接写卡器");
				ret = Integer.parseInt(IDReadCardInfo.RES_CARD_NO_DERVICE);
				return ret;
			}
			if(cardPowerOn()==false){//失败
				Log.e(logTag, "上电失败");
				ret = Integer.parseInt(IDReadCardInfo.RES_CARD_FAILED);
			}else{
				SimCardReader cardReader = new SimCardReader(this);
				ret = cardReader.writeMSGNumber(smsNo,flag);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			closedReader();
		}

		return ret;
	}

	/**
	 * Succeeds only when both writes return 1. Because && short-circuits, a failed IMSI write
	 * skips the number write, and then nothing closes the reader, so the flag stays set.
	 */
	public boolean writeSimCard(String imsi, String smsNo) {
		System.out.println("写入IMSI:"+imsi+",smsNo:"+smsNo);
		return (this.writeIMSItoUnicom(imsi) == 1 && this.writeMSGNumber(smsNo,(byte)0) == 1);
	}

	/**
	 * Neither checks the flag nor closes the reader; it only powers the card on and off around
	 * each attempt. "-2" means power-on failed. A "-1" from the first read triggers one retry with
	 * readMobileCardSM_hb after a fresh power cycle.
	 */
	public String readMobileICCardSN() {
		String ret = "-2";;
		if( cardPowerOn() == false){
			return ret;
		}
		SimCardReader simCardReader = new SimCardReader(this);
		ret = simCardReader.readMobileCardSM();
		cardPowerOff();
		if( ret.equals("-1") ){
			//读取失败时改用备用方式重试
			if( cardPowerOn() == false)
				return "-2";
			ret = simCardReader.readMobileCardSM_hb();
			cardPowerOff();
		}
		return ret;
	}

	public String readMobileCardInfo() {
		if( cardPowerOn() == false)
			return "-2";
		SimCardReader simCardReader = new SimCardReader(this);
		String ret = simCardReader.readMobileCardInfo();
		cardPowerOff();
		return ret;
	}

	/**
	 * Reads IMSI and ICCID in one power-on session. CARDTYPE is "1" when the IMSI query gives "-1"
	 * and "0" otherwise. The call succeeds only when an ICCID came back.
	 */
	public IDReadCardInfo readCardInfo() {
		IDReadCardInfo ret = new IDReadCardInfo();
		try{
			if( connected == false ){//未成功连接蓝牙卡读取设备
				ret.retCode = IDReadCardInfo.RES_CARD_NO_DERVICE;
				return ret;
			}

			if(cardPowerOn()==false){//失败
				ret.retCode = IDReadCardInfo.RES_CARD_FAILED;
				return ret;
			}

			SimCardReader simCardReader = new SimCardReader(this);
			String imsi = simCardReader.queryImsi();
			String iccid = simCardReader.queryUsimNo();
			if("-1".equalsIgnoreCase(imsi)){
				ret.CARDTYPE="1";
			}else{
				ret.CARDTYPE="0";
			}
			if("-1".equalsIgnoreCase(iccid)){
				ret.retCode = IDReadCardInfo.RES_CARD_FAILED;
				ret.ICCID = "";
			}else{
				ret.retCode = IDReadCardInfo.RES_CARD_SUCCESS;
				ret.ICCID = iccid;
			}
		}catch(Exception e){
			e.printStackTrace();
			ret.retCode = IDReadCardInfo.RES_CARD_FAILED;
		}finally{
			closedReader();
		}
		return ret;
	}

	/**
	 * Copies the ICCID as default-charset bytes into the front of simCardInfo and returns card
	 * type 0 or 1. It returns -1 when retCode is not "0" or something throws, for example a buffer
	 * shorter than the ICCID. Bytes past the ICCID are left untouched.
	 */
	public int readSimICCID(byte[] simCardInfo) {
		int cardType = -1;
		try{
			IDReadCardInfo idReadCardInfo = this.readCardInfo();
			if(idReadCardInfo.retCode.equals("0")){
				if(idReadCardInfo.CARDTYPE.equals("1")){
					byte[] iccidBytes = idReadCardInfo.ICCID.getBytes();
					System.arraycopy(iccidBytes, 0, simCardInfo, 0, iccidBytes.length);
					cardType = 1;
				}else if(idReadCardInfo.CARDTYPE.equals("0")){
					byte[] iccidBytes = idReadCardInfo.ICCID.getBytes();
					System.arraycopy(iccidBytes, 0, simCardInfo, 0, iccidBytes.length);
					cardType = 0;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return cardType;
	}

	public String readBankCardNum() {
		if( cardPowerOn() == false)
			return IDReadCardInfo.RES_CARD_FAILED;
		SimCardReader simCardReader = new SimCardReader(this);
		String bankNum = simCardReader.readBankCardNum();
		cardPowerOff();
		return bankNum;
	}

	public String writeMobileCard(String cardNum) {
		if( cardPowerOn() == false)
			return "-2";
		SimCardReader simCardReader = new SimCardReader(this);
		String ret = simCardReader.writeMobileCard(cardNum);
		cardPowerOff();
		return ret;
	}

	/**
	 * A reply of "0" from insertCard is passed through. Otherwise the second "||" field is
	 * returned, so "x||-4" gives "-4". No connection, failed power-on, a reply without a second
	 * field, or any exception gives "-3".
	 */
	public String writeScaleCard(String name, String city, String spec, String product) {
		try{
			if( connected == false ){
				return "-3";
			}
			if(cardPowerOn()==false){
				return "-3";
			}
			SimCardReader cardReader = new SimCardReader(this);
			String ret = cardReader.insertCard(name,city,spec,product);
			Log.d("DEBUG", ""+ret);
			if ("0".equals(ret)){
				return "0";
			}
			ret = ret.split("\\|\\|")[1];
			if("-2".equals(ret)){
				return "-2";
			}
			if("-4".equals(ret)){
				return "-4";
			}
			if("-3".equals(ret)){
				return "-3";
			}
			return ret;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			closedReader();
		}
		return "-3";
	}
}
