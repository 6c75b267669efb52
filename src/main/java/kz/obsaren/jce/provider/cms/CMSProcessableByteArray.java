package kz.obsaren.jce.provider.cms;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Content held as a byte array; getContent returns a copy.
 */
public class CMSProcessableByteArray implements CMSProcessable
{
    private byte[] bytes;

    public CMSProcessableByteArray(byte[] bytes)
    {
        this.bytes = bytes;
    }

    public void write(OutputStream out) throws IOException, CMSException
    {
        out.write(bytes);
    }

    public Object getContent()
    {
        return bytes.clone();
    }
}
