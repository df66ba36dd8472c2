/*
 * Parses a hex string holding a PKCS#8-encoded RSA private key into a PrivateKey. Failures from
 * the key library are rethrown as plain Exceptions whose Chinese messages name the cause.
 */
package sunrise;

import com.renletro.util.HexUtil;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

public final class PrivateKeyParser
{
  private static String ALGORITHM = "RSA";

  public static PrivateKey parsePrivateKey(String priKeyStr)
    throws Exception
  {
    try
    {
      RSAPrivateKey privKey = null;

      byte[] pkcs = HexUtil.hexToBytes(priKeyStr);
      PKCS8EncodedKeySpec pkcsKey = new PKCS8EncodedKeySpec(pkcs);
      KeyFactory kf = KeyFactory.getInstance(ALGORITHM);
      // A KeyFactory for "RSA" produces RSA keys, so this cast holds; the key is still returned as
      // a plain PrivateKey.
      privKey = (RSAPrivateKey)kf.generatePrivate(pkcsKey);
      return privKey;
    } catch (NoSuchAlgorithmException e) { throw new Exception("无此算法");
    } catch (InvalidKeySpecException e) {
      // Bytes that are not a valid PKCS#8 RSA key end up here.
      throw new Exception("私钥非法");
    } catch (NullPointerException e) {
      throw new Exception("私钥数据为空");
    }
  }
}
