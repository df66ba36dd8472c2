/*
 * Signs the GBK bytes of a string with MD5withRSA, using a hex-encoded PKCS#8 RSA key. It returns
 * the signature as hex with a "0101" prefix, or the fixed text 签名失败 after any exception.
 */
package sunrise;

import com.renletro.util.HexUtil;

import java.security.PrivateKey;
import java.security.Signature;

public class RsaSigner
{
  public String sign(String priKeyStr, String uuid)
  {
    String retStr;
    try
    {
      PrivateKey priKey = PrivateKeyParser.parsePrivateKey(priKeyStr);

      Signature sig = Signature.getInstance("MD5withRSA");
      sig.initSign(priKey);
      // A verifier must hash the same GBK bytes, or the signature will not match.
      sig.update(uuid.getBytes("GBK"));

      byte[] signed = sig.sign();
      retStr = HexUtil.toHex(signed, signed.length);

      retStr = "0101" + retStr;// 签名前加前缀0101

      return retStr;
    } catch (Exception e) {
      e.printStackTrace();
    }return "签名失败";
  }
}
