package kz.obsaren.jce.provider.cms;

/**
 * Byte array content intended for signing; adds nothing to CMSProcessableByteArray.
 */
public class CMSSignableByteArray
    extends CMSProcessableByteArray
{

  /**
   * Constructor.
   *
   * @param bytes bytes to be supplied
   */
  public CMSSignableByteArray(byte[] bytes)
  {
    super(bytes);
  }
}
