package kz.obsaren.jce.provider.cms;

/**
 * Byte array content intended for enveloping; all behaviour comes from CMSProcessableByteArray.
 */
public class CMSEnvelopableByteArray extends CMSProcessableByteArray
{

  /**
   * Constructor.
   *
   * @param bytes bytes to be enveloped
   */
  public CMSEnvelopableByteArray(byte[] bytes)
  {
    super(bytes);
  }
}
