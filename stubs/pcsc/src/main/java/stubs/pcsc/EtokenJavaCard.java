package stubs.pcsc;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.smartcardio.CommandAPDU;

/**
 * Stand-in eToken Java card with its applet (a device that can't be had here). Once the applet
 * is selected by its AID it answers class 80 (12 is selected, 19 version, 10 PIN change, the
 * secure channel 30-32 with the PIN and 34-36 with the PUK 00000000), B0 14 (random) and the
 * container commands of classes 90 (keys) and A0 (certificates): 01 count, 02/03 index, 04 name,
 * 17/18 unique name, 06 create, 07 remove, 08 select, 09 data size, 0B data, for certificates
 * 0A/0C to put them; for keys 1A generation (P1 01 RSA 2048, 07 GOST), 1E/1F put the hash or
 * block, 1B signs it, 1C/1D read the signature. Both classes reach the same containers, each a
 * key pair with its certificate (gzipped), and differ in the data they move: a key container's
 * data is its public key; each class keeps its own selected container. The channel's static key
 * is MD5 of the PIN (PUK); the session key the two-key 3DES-CBC encryption of the randoms mixed
 * as EtokenJava mixes them; the cryptograms the last 3DES-CBC block of host || card random
 * (card's) and card || host random (host's). Each
 * internal authenticate costs a try, a good external authenticate gives the tries back. Private
 * data goes both ways as 3DES-CBC of data || MD5(data) || n bytes n (1 to 8). Sizes and offsets
 * are little-endian; an RSA modulus, block and signature big-endian; a GOST public key is X || Y,
 * each half little-endian; a GOST hash comes big-endian and its signature goes out as s || r,
 * big-endian. A new card holds a GOST and an RSA key, containers "GOST" and "RSA", each with a
 * self-signed certificate.
 */
final class EtokenJavaCard extends SmartCard
{
    private static final long serialVersionUID = 1L;
    /** The applet's AID, as EtokenJava selects it. */
    private static final byte[] AID = {0x49, 0x4F, 0x4C, 0x41, 0x30, 0x43, 0x41, 0x52, 0x44, 0x02, 0x02};
    private static final int TRIES = 10;
    private static final int BLOCK = 0x68;
    private static final int RSA = 0x01;
    private static final int GOST = 0x07;

    /** A container: name, unique name, key pair (PKCS#8, X.509) and gzipped certificate. */
    private static final class Container implements Serializable
    {
        private static final long serialVersionUID = 1L;
        final byte[] name;
        byte[] uniq;
        boolean gost;
        byte[] privateKey;
        byte[] publicKey;
        byte[] certificate = new byte[0];

        Container(byte[] name)
        {
            this.name = name;
        }

        KeyPair keys(boolean gost)
        {
            KeyPair pair = CardKeys.generate(gost);
            this.gost = gost;
            privateKey = pair.getPrivate().getEncoded();
            publicKey = pair.getPublic().getEncoded();
            return pair;
        }

        byte[] publicData()
        {
            if (publicKey == null)
                return new byte[0];
            return gost ? CardKeys.reverseHalves(CardKeys.gostPoint(publicKey)) : CardKeys.modulus(publicKey);
        }
    }

    private final List<Container> containers = new ArrayList<Container>();
    private final byte[][] secrets;
    private final int[] tries = {TRIES, TRIES};

    private transient boolean selected;
    /** The selected container of the key (0) and the certificate (1) class. */
    private transient int[] current;
    private transient int store;
    private transient int channel;
    private transient byte[] hostRandom;
    private transient byte[] cardRandom;
    private transient byte[] session;
    private transient byte[] sign;

    EtokenJavaCard(String pin)
    {
        super(new byte[0], 0); // no ISO VERIFY: the applet checks the PIN through its channel
        secrets = new byte[][]{md5(pin.getBytes()), md5("00000000".getBytes())};
        personalise("GOST", true);
        personalise("RSA", false);
    }

    private void personalise(String name, boolean gost)
    {
        Container container = new Container(name.getBytes());
        KeyPair pair = container.keys(gost);
        try {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            GZIPOutputStream out = new GZIPOutputStream(zipped);
            out.write(CardKeys.certificate(pair, "CN=ETOKEN JAVA " + name + ",C=KZ", gost).getEncoded());
            out.close();
            container.certificate = zipped.toByteArray();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
        containers.add(container);
    }

    @Override
    void reset()
    {
        super.reset();
        selected = false;
        current = new int[]{-1, -1};
        hostRandom = cardRandom = session = null;
        sign = new byte[0];
    }

    @Override
    protected byte[] process(CommandAPDU c)
    {
        byte[] data = c.getData();
        if (c.getCLA() == 0x00 && c.getINS() == 0xA4 && c.getP1() == 0x04) {
            if (!Arrays.equals(data, AID))
                throw new Status(0x6A82);
            selected = true;
            return new byte[0];
        }
        if (c.getCLA() == 0x00)
            return iso(c);
        if (!selected)
            throw new Status(0x6E00);
        int v = c.getINS() >> 2 & 1;
        store = c.getCLA() == 0xA0 ? 1 : 0;
        switch (c.getCLA() << 8 | c.getINS()) {
            case 0x8012:
                return new byte[0];
            case 0x8019:
                return new byte[]{0x02};
            case 0x8010:
                secrets[0] = open(data);
                return new byte[0];
            case 0x8030:
            case 0x8034:
                verified = false;
                channel = v;
                hostRandom = data;
                cardRandom = session = null;
                return new byte[0];
            case 0x8031:
            case 0x8035:
                return internalAuthenticate(v);
            case 0x8032:
            case 0x8036:
                return externalAuthenticate(v, data);
            case 0xB014:
                return random(c.getNe());
            case 0x901A:
                return generate(c.getP1());
            case 0x901E:
                sign = new byte[le(open(data))];
                return new byte[0];
            case 0x901F:
                return put(sign, c, open(data));
            case 0x901B:
                return signHash();
            case 0x901C:
                return seal(le(sign.length));
            case 0x901D:
                return seal(chunk(sign, c));
            case 0x9009:
                return seal(le(container().publicData().length));
            case 0x900B:
                return seal(chunk(container().publicData(), c));
            case 0xA009:
                return le(container().certificate.length);
            case 0xA00A:
                container().certificate = new byte[le(open(data))];
                return new byte[0];
            case 0xA00B:
                return chunk(container().certificate, c);
            case 0xA00C:
                return put(container().certificate, c, open(data));
            default:
                return c.getCLA() == 0x90 || c.getCLA() == 0xA0 ? containers(c, data) : iso(c);
        }
    }

    /** The commands the key and certificate classes share. */
    private byte[] containers(CommandAPDU c, byte[] data)
    {
        switch (c.getINS()) {
            case 0x01:
                return new byte[]{(byte) containers.size()};
            case 0x02:
                container();
                return new byte[]{(byte) current[store]};
            case 0x03:
                if ((data[0] & 0xFF) >= containers.size())
                    throw new Status(0x6A88);
                current[store] = data[0] & 0xFF;
                return new byte[0];
            case 0x04:
                return container().name;
            case 0x17:
                if (container().uniq == null)
                    throw new Status(0x6A88);
                return container().uniq;
            case 0x18:
                container().uniq = open(data);
                return new byte[0];
            case 0x06:
                byte[] name = open(data);
                if (find(name) >= 0)
                    throw new Status(0x6A89);
                containers.add(new Container(name));
                current[store] = containers.size() - 1;
                return new byte[0];
            case 0x07:
                containers.remove(found(open(data)));
                Arrays.fill(current, -1);
                return new byte[0];
            case 0x08:
                current[store] = found(data);
                return new byte[0];
            default:
                return iso(c);
        }
    }

    private int find(byte[] name)
    {
        for (int i = 0; i < containers.size(); i++)
            if (Arrays.equals(containers.get(i).name, name))
                return i;
        return -1;
    }

    private int found(byte[] name)
    {
        int index = find(name);
        if (index < 0)
            throw new Status(0x6A88);
        return index;
    }

    private Container container()
    {
        if (current[store] < 0 || current[store] >= containers.size())
            throw new Status(0x6A88);
        return containers.get(current[store]);
    }

    private byte[] internalAuthenticate(int v)
    {
        if (hostRandom == null || v != channel)
            throw new Status(0x6985);
        if (tries[v] == 0)
            throw new Status(0x6983);
        tries[v]--;
        cardRandom = random(8);
        session = des3(secrets[v], Cipher.ENCRYPT_MODE, concat(Arrays.copyOfRange(cardRandom, 4, 8),
                Arrays.copyOf(hostRandom, 4), Arrays.copyOf(cardRandom, 4), Arrays.copyOfRange(hostRandom, 4, 8)));
        return concat(cardRandom, cryptogram(hostRandom, cardRandom));
    }

    private byte[] externalAuthenticate(int v, byte[] hostCryptogram)
    {
        if (cardRandom == null || v != channel)
            throw new Status(0x6985);
        boolean good = Arrays.equals(hostCryptogram, cryptogram(cardRandom, hostRandom));
        cardRandom = null;
        if (!good) {
            session = null;
            throw new Status(0x63C0 | tries[v]);
        }
        tries[v] = TRIES;
        verified = v == 0;
        return new byte[0];
    }

    private byte[] cryptogram(byte[] first, byte[] second)
    {
        return Arrays.copyOfRange(des3(session, Cipher.ENCRYPT_MODE, concat(first, second)), 8, 16);
    }

    private byte[] generate(int algorithm)
    {
        requirePin();
        if (algorithm != RSA && algorithm != GOST)
            throw new Status(0x6A86);
        container().keys(algorithm == GOST);
        return new byte[0];
    }

    /** Signs the hash (GOST) or the PKCS#1 block (RSA) put before, in its place. */
    private byte[] signHash()
    {
        requirePin();
        Container key = container();
        if (key.privateKey == null)
            throw new Status(0x6A88);
        if (sign.length != (key.gost ? 32 : 256))
            throw new Status(0x6700);
        if (!key.gost) {
            sign = CardKeys.rsa(key.privateKey, sign);
        } else {
            byte[] rs = CardKeys.gostSign(key.privateKey, CardKeys.reverse(sign));
            sign = concat(Arrays.copyOfRange(rs, 32, 64), Arrays.copyOf(rs, 32));
        }
        return new byte[0];
    }

    private static int offset(CommandAPDU c)
    {
        return c.getP1() | c.getP2() << 8;
    }

    private static byte[] chunk(byte[] data, CommandAPDU c)
    {
        if (offset(c) > data.length)
            throw new Status(0x6B00);
        return Arrays.copyOfRange(data, offset(c), offset(c) + Math.min(data.length - offset(c), BLOCK));
    }

    private static byte[] put(byte[] target, CommandAPDU c, byte[] data)
    {
        if (offset(c) + data.length > target.length)
            throw new Status(0x6A84);
        System.arraycopy(data, 0, target, offset(c), data.length);
        return new byte[0];
    }

    private static byte[] le(int value)
    {
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    private static int le(byte[] value)
    {
        if (value.length != 2)
            throw new Status(0x6700);
        return value[0] & 0xFF | (value[1] & 0xFF) << 8;
    }

    /** Private data out: data || MD5 || padding, encrypted with the session key. */
    private byte[] seal(byte[] data)
    {
        requirePin();
        byte[] padding = new byte[8 - (data.length + 16) % 8];
        Arrays.fill(padding, (byte) padding.length);
        return des3(session, Cipher.ENCRYPT_MODE, concat(data, md5(data), padding));
    }

    /** Private data in: decrypted, its padding and MD5 checked and taken off. */
    private byte[] open(byte[] sealed)
    {
        requirePin();
        byte[] plain = des3(session, Cipher.DECRYPT_MODE, sealed);
        int padding = plain.length == 0 ? 0 : plain[plain.length - 1];
        int end = plain.length - 16 - padding;
        if (padding < 1 || padding > 8 || end < 0)
            throw new Status(0x6988);
        byte[] data = Arrays.copyOf(plain, end);
        if (!Arrays.equals(md5(data), Arrays.copyOfRange(plain, end, end + 16)))
            throw new Status(0x6988);
        return data;
    }

    /** Two-key 3DES-CBC with a zero IV; data of a bad length ends the command with 6988. */
    private static byte[] des3(byte[] key, int mode, byte[] data)
    {
        try {
            Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(concat(key, Arrays.copyOf(key, 8)), "DESede"),
                    new IvParameterSpec(new byte[8]));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException ex) {
            throw new Status(0x6988);
        }
    }

    private static byte[] md5(byte[] data)
    {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
