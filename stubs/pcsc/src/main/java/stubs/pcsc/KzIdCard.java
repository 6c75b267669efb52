package stubs.pcsc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.smartcardio.CommandAPDU;

import org.bouncycastle.math.ec.ECCurve;

/**
 * Stand-in KZ ID card (a device that can't be had here). Keys are security data objects (SDO)
 * by reference: GOST keys 01 and 02, RSA keys 06, 07, 08 (86, 87, 88 with the local bit). Beside
 * the ISO file system it answers GET DATA DF 01 (serial number), GET DATA 3F FF for a public key
 * (4D 03 BF A1 id) or a GOST domain parameter (4D 04 BF A0 01 tag, tags 81 p, 82 a, 83 b,
 * 84 X || Y of the base point, 85 order), PUT DATA 3F FF (SDO template with parameter set 01:
 * the CryptoPro-A curve), GENERATE (46, 84 01 ref), MSE (22, 84 01 ref), INTERNAL AUTHENTICATE
 * (88: RSA PKCS#1 v1.5 over a DigestInfo) and PSO signing with GOST (2A 9E 9A). Numbers are
 * big-endian. Certificate files hold a 2-byte length and the gzipped certificate: GOST key 01 in
 * EF 0201, RSA 86 in EF 0206, RSA 87 and 88 in EF 0101 and 0102 of DF 0101. A new card comes with
 * GOST key 01 and RSA keys 87 and 88, each with a certificate.
 */
final class KzIdCard extends SmartCard
{
    private static final long serialVersionUID = 1L;
    private static final int CERT_FILE_SIZE = 2 + 2200;

    private final byte[] serial = random(9);
    private final Map<Integer, byte[][]> keys = new HashMap<Integer, byte[][]>();
    private final Map<Integer, byte[]> gostParameters = new HashMap<Integer, byte[]>();

    private transient int keyRef;

    KzIdCard(String pin)
    {
        super(padded(pin.getBytes()), 10);
        setCurve();
        Node sdoDf = new Node(mf, 0x0101, true, 0, dfTemplate(0x0101));
        Node gostCert = certFile(mf, 0x0201);
        certFile(mf, 0x0206);
        Node signCert = certFile(sdoDf, 0x0101);
        Node authCert = certFile(sdoDf, 0x0102);
        personalise(0x01, gostCert, "GOST");
        personalise(0x07, signCert, "RSA SIGN");
        personalise(0x08, authCert, "RSA AUTH");
    }

    private static byte[] padded(byte[] pin)
    {
        byte[] padded = "00000000".getBytes();
        System.arraycopy(pin, 0, padded, 0, Math.min(pin.length, 8));
        return padded;
    }

    private static Node certFile(Node df, int fid)
    {
        return new Node(df, fid, false, CERT_FILE_SIZE, new byte[]{(byte) 0x82, 0x01, 0x01, (byte) 0x83, 0x02,
            (byte) (fid >> 8), (byte) fid});
    }

    private void personalise(int sdo, Node certFile, String name)
    {
        boolean gost = sdo < 0x06;
        KeyPair pair = CardKeys.generate(gost);
        keys.put(sdo, new byte[][]{pair.getPrivate().getEncoded(), pair.getPublic().getEncoded()});
        try {
            byte[] cert = CardKeys.certificate(pair, "CN=KZ ID CARD " + name + ",SERIALNUMBER=" + Arrays.hashCode(serial)
                    + ",C=KZ", gost).getEncoded();
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            GZIPOutputStream out = new GZIPOutputStream(zipped);
            out.write(cert);
            out.close();
            byte[] content = zipped.toByteArray();
            certFile.data[0] = (byte) (content.length >> 8);
            certFile.data[1] = (byte) content.length;
            System.arraycopy(content, 0, certFile.data, 2, content.length);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private void setCurve()
    {
        gostParameters.put(0x81, CardKeys.fixed(((ECCurve.Fp) CardKeys.GOST.getCurve()).getQ()));
        gostParameters.put(0x82, CardKeys.fixed(CardKeys.GOST.getCurve().getA().toBigInteger()));
        gostParameters.put(0x83, CardKeys.fixed(CardKeys.GOST.getCurve().getB().toBigInteger()));
        gostParameters.put(0x84, concat(CardKeys.fixed(CardKeys.GOST.getG().getX().toBigInteger()),
                CardKeys.fixed(CardKeys.GOST.getG().getY().toBigInteger())));
        gostParameters.put(0x85, CardKeys.fixed(CardKeys.GOST.getN()));
    }

    @Override
    protected byte[] process(CommandAPDU c)
    {
        int p1p2 = c.getP1() << 8 | c.getP2();
        byte[] data = c.getData();
        switch (c.getINS()) {
            case 0xCA:
                if (p1p2 != 0xDF01)
                    throw new Status(0x6A88);
                return serial;
            case 0xCB:
                return getData(data);
            case 0xDB:
                if (data[3] != 0x06 || data[4] != 0x7F || data[5] != 0x49 || data[7] != (byte) 0x80 || data[9] != 0x01)
                    throw new Status(0x6A80);
                setCurve();
                return new byte[0];
            case 0x46:
                return generate(reference(data));
            case 0x22:
                keyRef = reference(data);
                return new byte[0];
            case 0x88:
                return signRsa(data);
            case 0x2A:
                if (p1p2 != 0x9E9A)
                    throw new Status(0x6A86);
                requirePin();
                return CardKeys.gostSign(key(keyRef)[0], data);
            default:
                return iso(c);
        }
    }

    /** The SDO number of the key reference in 84 01 ref. */
    private static int reference(byte[] data)
    {
        return tags(data, 0, data.length).get(0x84)[0] & 0x7F;
    }

    private byte[][] key(int sdo)
    {
        byte[][] key = keys.get(sdo);
        if (key == null)
            throw new Status(0x6A88);
        return key;
    }

    private byte[] getData(byte[] data)
    {
        if (data.length < 5 || data[0] != 0x4D || data[2] != (byte) 0xBF)
            throw new Status(0x6A80);
        int sdo = data[4] & 0xFF;
        if (data[3] == (byte) 0xA0 && data.length == 6 && sdo == 0x01 && gostParameters.containsKey(data[5] & 0xFF))
            return tlv(0xBFA001, tlv(0x7F49, tlv(data[5] & 0xFF, gostParameters.get(data[5] & 0xFF))));
        if (data[3] != (byte) 0xA1 || data.length != 5)
            throw new Status(0x6A88);
        byte[] publicKey = key(sdo)[1];
        byte[] template = sdo < 0x06 ? tlv(0x86, CardKeys.gostPoint(publicKey))
                : concat(tlv(0x81, CardKeys.modulus(publicKey)), tlv(0x82, new byte[]{0x01, 0x00, 0x01}));
        return tlv(0xBFA100 | sdo, tlv(0x7F49, template));
    }

    private byte[] generate(int sdo)
    {
        requirePin();
        KeyPair pair = CardKeys.generate(sdo < 0x06);
        keys.put(sdo, new byte[][]{pair.getPrivate().getEncoded(), pair.getPublic().getEncoded()});
        return new byte[0];
    }

    /** PKCS#1 v1.5 block type 1 around the DigestInfo, then the RSA private key operation. */
    private byte[] signRsa(byte[] digestInfo)
    {
        requirePin();
        byte[] block = new byte[256];
        Arrays.fill(block, 2, block.length - digestInfo.length - 1, (byte) 0xFF);
        block[1] = 0x01;
        System.arraycopy(digestInfo, 0, block, block.length - digestInfo.length, digestInfo.length);
        return CardKeys.rsa(key(keyRef)[0], block);
    }
}
