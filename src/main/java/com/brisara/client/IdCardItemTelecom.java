/*
 * Decodes one fixed-layout ID card record held in a byte array into name, sex code, nation code,
 * birth date, address, ID number, issuing office and validity dates, plus an optional photo
 * bitmap. The data constructor pulls a key from the record, decrypts the info block with it, and
 * slices fields out with decodeBaseIndo. encryptCardInfo then rebuilds part of those fields as
 * XML, encrypts the XML with the same key, and stores it as hex in baseInfo. is_valid becomes true
 * only when every one of these steps succeeds.
 */
package com.brisara.client;

import android.graphics.Bitmap;

import com.brisara.tools.Tool;
import com.pelvobex.SYDReader.MyDES;
import com.lzw.qlhs.Wlt2bmp;

import java.io.IOException;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 电信身份证信息 [电信私有协议-IC卡信息]
 * 
 */
public class IdCardItemTelecom {

	private String name;                    // 姓名
	private String sexCode;					// 性别代码
	private String nationCode;				// 民族代码
	private String birthYear;				// 出生年
	private String birthMonth;				// 出生月
	private String birthDay;				// 出生日
	private String address;					// 住址
	private String idNum;					// 身份证号码
	
	
	public String sign_office;				// 签发机关
	public String useful_s_date_year;		// 有效期 起始 年
	public String useful_s_date_month;		// 有效期 起始 月
	public String useful_s_date_day;		// 有效期 起始 日
	public String useful_e_date_year;		// 有效期 结束 年
	public String useful_e_date_month;		// 有效期 结束 月
	public String useful_e_date_day;		// 有效期 结束 日

	public boolean is_valid; 				// 有效性
	public int result_code; 				// 错误码 
	public String baseInfo;
	public Bitmap picBitmap; 				// picture
	
	private byte[] desKey;					

	/**
	 * Builds an empty, invalid item that carries only the caller's error code.
	 */
	public IdCardItemTelecom(int err){
		result_code = err;
		is_valid = false;
		clearFields();
		picBitmap = null;
	}
	
	/**
	 *  desKey@6[16] bufData@22[256] pics@278[1024]
	 */
	public IdCardItemTelecom(byte[] data){
		// 清空数据
		clearFields();
		// The record must hold at least 278 + 1024 = 1302 bytes, or one of the array copies below
		// throws.
		result_code = 0;
		 
	    /*******************************解析电信证号数据*****************************************/
	    desKey = new byte[24];
	    // The 16 key bytes from offset 6 fill positions 0..15, and their first 8 bytes are
	    // repeated at 16..23, so the 24-byte key runs K1, K2, K1.
	    System.arraycopy(data, 6, desKey, 0, 16);
	    System.arraycopy(data, 6, desKey, 16, 8);
	    
	    // card info
	    byte[] bufData = new byte[256];
	    System.arraycopy(data, 22, bufData, 0, 256);
	    // A null result is the only decryption failure this code checks for.
	    byte[] dec = MyDES.trides_decrypt(desKey, bufData);
	    if(dec==null){
	    	is_valid = false;
	    	result_code=1;
	    	System.out.println("decryptMode err!");
	    	return;
	    }// 解析基本信息
	    else if(!decodeBaseIndo(dec)){
	    	is_valid = false;
	    	result_code=1;
	    	System.out.println("decodeBaseIndo err!");
	    	return;
	    }// 格式化身份证信息
	    else{
	    	// The desKey filled in above must already be set here, because encryptCardInfo
	    	// encrypts with it.
	    	encryptCardInfo();
	    	if(baseInfo==null){
	    		result_code = 1;
		    	System.out.println("formatAppData err!");
		    	return;
		    }// 身份证照片
	    	else{
		    	byte[] pic=new byte[1024];
			    System.arraycopy(data, 278, pic, 0, 1024);
			    byte[] piclast=new byte[40*1024];
			    // The 1024 packed photo bytes unpack into a 40 KB buffer, and a return value of 1
			    // means success. Any other value leaves the item valid but with no photo.
			    int res=Wlt2bmp.picUnpack(pic, piclast);
			    if(res!=1){
			    	picBitmap=null;
			    }
			    else{
			    	// 102x126 RGB image
			    	byte[] piclast2=new byte[38556];
			    	// 102 × 126 pixels × 3 bytes per pixel = 38556 bytes, which is the part of the
			    	// unpacked buffer the bitmap uses.
			    	System.arraycopy(piclast, 0, piclast2, 0, piclast2.length);
	    			picBitmap=Tool.createRgbBitmap(piclast2, 102, 126);
			    }
	    	}
	    	// Reached only after decryption, decoding and baseInfo encoding all succeed, whether
	    	// or not the photo unpacked.
	    	is_valid = true;
	    }
	}
	
	/**
	 * 把doc对象转换为文本 
	 * @param doc
	 * @return String
	 */
	private static String documentToString(Document doc) { 
		// A null doc gives null.
		String xmlString = null;  
        if(doc!=null){  
	        StringWriter strWtr = new StringWriter();  
	        StreamResult strResult = new StreamResult(strWtr);  
	        TransformerFactory tfac = TransformerFactory.newInstance();  
	        try {  
	            Transformer t = tfac.newTransformer();  
	            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");  
	            t.setOutputProperty(OutputKeys.INDENT, "yes");  
	            t.setOutputProperty(OutputKeys.METHOD, "xml"); // xml, html,  
	                                                        // text  
	            t.setOutputProperty(  
	               "{http://xml.apache.org/xslt}indent-amount", "4");  
	            // If the transform throws, the error is printed and the method still returns
	            // whatever the writer holds, which may be an empty string rather than null.
	            t.transform(new javax.xml.transform.dom.DOMSource(doc  
	                    .getDocumentElement()), strResult);  
	        } catch (Exception e) {  
	            System.err.println("XML.toString(Document): " + e);  
	        }  
	        xmlString = strResult.getWriter().toString();
	        try {
				strWtr.close();
			} catch (IOException e) {
				e.printStackTrace();
			} 
        }
		return xmlString;
    } 
	 
	
	/**
	 * 清空信息字段
	 */
	private void clearFields(){
		name = null;
        sexCode = null;
        nationCode = null;
        birthYear = null;
        birthMonth = null;
        birthDay = null;
        address = null;
        idNum = null;

		// The is_valid, result_code, picBitmap and desKey fields are not reset here, so
		// constructors set them separately.
		sign_office = null;
		useful_s_date_year = null;
		useful_s_date_month = null;
		useful_s_date_day = null;
		useful_e_date_year = null;
		useful_e_date_month = null;
		useful_e_date_day = null;
		
		baseInfo = null;
	}
	
	
	 /** 
     * 解释数据包文格式为字符串 
     * @return xmlStr 
     * 返回的xml结构：<root></root>*/  
    private String buildCardXml(){
    	// xml str
    	String xmlStr=null;
    	// Any failure while building or serializing the XML is printed, and the method returns
    	// null.
    	try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();  
	        DocumentBuilder db;  
	        Document doc = null;  
			db = dbf.newDocumentBuilder();  
	        doc = db.newDocument();
			Element root = doc.createElement("root");  
	        doc.appendChild(root); 
	        
	        Element elName = doc.createElement("name");  
	        // The text nodes are built from whatever decodeBaseIndo sliced, including padding
	        // characters. The issuing office and validity dates are not written to this XML.
	        elName.appendChild(doc.createTextNode(name));  
	        root.appendChild(elName);  
	        
	        Element elIdNum = doc.createElement("idNum");  
	        elIdNum.appendChild(doc.createTextNode(idNum));  
	        root.appendChild(elIdNum);
	        
	        Element elSexCode = doc.createElement("sexCode");   
	        elSexCode.appendChild(doc.createTextNode(sexCode));  
	        root.appendChild(elSexCode);
	        
	        Element elAddress = doc.createElement("address");  
	        elAddress.appendChild(doc.createTextNode(address));  
	        root.appendChild(elAddress);
	        
	        Element elNationCode = doc.createElement("nationCode");  
	        elNationCode.appendChild(doc.createTextNode(nationCode));  
	        root.appendChild(elNationCode);
	        
	        Element elBirthYear = doc.createElement("birthYear");  
	        elBirthYear.appendChild(doc.createTextNode(birthYear));  
	        root.appendChild(elBirthYear);
	        
	        Element elBirthMonth = doc.createElement("birthMonth");  
	        elBirthMonth.appendChild(doc.createTextNode(birthMonth));  
	        root.appendChild(elBirthMonth);
	        
	        Element elBirthDay = doc.createElement("birthDay");  
	        elBirthDay.appendChild(doc.createTextNode(birthDay));  
	        root.appendChild(elBirthDay);
	        
	        xmlStr=IdCardItemTelecom.documentToString(doc); 
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (DOMException e) {
			e.printStackTrace();
		} catch (TransformerFactoryConfigurationError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
        return xmlStr;
    }
	
    /**
     * format xml code
     */
    private void encryptCardInfo(){
    	
    	String cardXml=this.buildCardXml();
		
		if(cardXml==null){
			System.out.println("formatXmlCode  err!");
		}
		// for card info
		else{
			// strip the <root> tag and its indentation
			cardXml=cardXml.substring(cardXml.indexOf("<root>")+11, cardXml.indexOf("</root>")-1);
			// card info
			System.out.println("formatXmlCode  card_xml ok");
								
			// xml to byte[]
			byte[] btData=cardXml.getBytes();
			int btsLen=btData.length;
			if(btsLen%8!=0){
				// The plaintext is padded to a multiple of 8 bytes, for example 37 bytes becomes
				// 40 with bytes 37..39 set to zero.
				btsLen+=(8-btData.length%8);
			}
			byte[] btMxl=new byte[btsLen];
					
			System.arraycopy(btData, 0, btMxl, 0, btData.length);
	    
			for(int i=btData.length; i<btsLen; i++)
				btMxl[i]=0;
			// The padded XML is encrypted with the same 24-byte key used to decrypt the record,
			// and the result is stored as a hex string.
			this.baseInfo=BtReaderProto.bytesToHexString(MyDES.trides_crypt(desKey, btMxl));
		}
    }
    
    /**
     * 解析基本信息
     * @param data
     * @return autoUpdate
     */
    public boolean decodeBaseIndo(byte[] data){
    	// This value never changes, so the method returns false only when the try block throws.
    	boolean autoUpdate = true;
    	char[] newChars = new char[512];
    	
		try {
			byte[] bufData=new byte[258];
			// Prefixing the 0xFF 0xFE byte-order mark makes the "UTF-16" decoder read the 256 data
			// bytes as little-endian, giving 128 characters.
			bufData[0]=(byte)(0xFF&0xFF);
			bufData[1]=(byte)(0xFE&0xFF);
			for(int i=0; i<256; i++){
				// Input shorter than 256 bytes throws an index exception here, which is caught and
				// turned into a false return.
				bufData[i+2]=data[i];
			}
			// This local name shadows the field only inside the try block. The assignments after
			// the block write the field.
			String name = new String(bufData, "UTF-16");
			for(int i=0; i<name.toCharArray().length; i++){
				newChars[i] = name.toCharArray()[i];
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} 
    			
		// The fixed character layout is name 0–14, sex 15, nation 16–17, birth date 18–25, address
		// 26–60, ID number 61–78, issuing office 79–93 and validity dates 94–109. That is 110 of
		// the 128 decoded characters, and any padding stays inside each field.
		name = String.copyValueOf(newChars, 0, 15); 
		sexCode = String.copyValueOf(newChars, 15, 1);
		nationCode = String.copyValueOf(newChars, 16, 2);
		birthYear = String.copyValueOf(newChars, 18, 4);
		birthMonth = String.copyValueOf(newChars, 22, 2);
		birthDay = String.copyValueOf(newChars, 24, 2);
		address = String.copyValueOf(newChars, 26, 35);
		idNum = String.copyValueOf(newChars, 61, 18);

		sign_office = String.copyValueOf(newChars, 79, 15);
		useful_s_date_year = String.copyValueOf(newChars, 94, 4);
		useful_s_date_month = String.copyValueOf(newChars, 98, 2);
		useful_s_date_day = String.copyValueOf(newChars, 100, 2);
		useful_e_date_year = String.copyValueOf(newChars, 102, 4);
		useful_e_date_month = String.copyValueOf(newChars, 106, 2);
		useful_e_date_day = String.copyValueOf(newChars, 108, 2);
		
		System.out.println("decodeBaseIndo ok");
		return autoUpdate;
    }
}
