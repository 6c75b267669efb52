/*
 * Content that CMS processing can write to a stream or return as an object.
 */
package kz.obsaren.jce.provider.cms;

import java.io.IOException;
import java.io.OutputStream;

public interface CMSProcessable
{
  public void write(OutputStream out)
      throws IOException, CMSException;
  
  public Object getContent();
}
