/*
 * Derives a CMS password-based key with PKCS#5 scheme 2 (PBKDF2), using the password, salt and
 * iteration count held by the parent key.
 */
package kz.obsaren.jce.provider.cms;

import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

public class PKCS5Scheme2PBEKey
    extends CMSPBEKey
{

  public PKCS5Scheme2PBEKey(char[] password, byte[] salt, int iterationCount)
  {
    super(password, salt, iterationCount);
  }


  /**
   * Converts the password with PKCS#5 byte rules and asks for the key size that CMSEnvelopedHelper
   * gives for the algorithm OID, in bits; each call derives the key again.
   */
  byte[] getEncoded(String algorithmOid)
  {
    PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator();

    gen.init(
        PBEParametersGenerator.PKCS5PasswordToBytes(getPassword()),
        getSalt(),
        getIterationCount());

    return ((KeyParameter)gen.generateDerivedParameters(CMSEnvelopedHelper.INSTANCE.getKeySize(algorithmOid))).getKey();
  }
}
