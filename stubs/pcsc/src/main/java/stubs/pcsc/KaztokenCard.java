/*
 * Adds the token's own commands to the shared card: process checks them first and passes anything
 * else to the shared ISO file system. The MSE key reference and the chained signing input are
 * transient, so they are not written to the card file; reset starts a fresh chain.
 */
package stubs.pcsc;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.util.Map;

import javax.smartcardio.CommandAPDU;

/**
 * Stand-in Kaztoken (a device that can't be had here). Beside the ISO file system it answers
 * the token's GET DATA (01 81: token id), logout (80 40), key pair generation and public key
 * read-out (46), MSE (22) and PSO (2A: signing with chained input, GOST verification). Key files
 * (descriptor 10 00) go to the token's key folders: private keys to 1000/1000/6002, public keys
 * to 1000/1000/6003; certificates live in 1000/1000/6004. Numbers go in and out little-endian;
 * a GOST public key is X || Y and a GOST signature r || s, each half little-endian.
 */
final class KaztokenCard extends SmartCard
{
    private static final long serialVersionUID = 1L;
    private static final int GOST_PRIVATE = 0x03;
    private static final int RSA_PRIVATE = 0x23;

    private final byte[] tokenId = random(8);
    private final Node privateKeys;
    private final Node publicKeys;

    private transient int keyRef;
    private transient ByteArrayOutputStream chain;

    KaztokenCard(String pin)
    {
        super(pin.getBytes(), 15);
        Node tokenDf = new Node(new Node(mf, 0x1000, true, 0, dfTemplate(0x1000)), 0x1000, true, 0, dfTemplate(0x1000));
        privateKeys = new Node(tokenDf, 0x6002, true, 0, dfTemplate(0x6002));
        publicKeys = new Node(tokenDf, 0x6003, true, 0, dfTemplate(0x6003));
        new Node(tokenDf, 0x6004, true, 0, dfTemplate(0x6004));
    }

    @Override
    void reset()
    {
        super.reset();
        chain = new ByteArrayOutputStream();
    }

    @Override
    protected byte[] process(CommandAPDU c)
    {
        int p1p2 = c.getP1() << 8 | c.getP2();
        if (c.getCLA() == 0x80 && c.getINS() == 0x40) {
            verified = false;
            return new byte[0];
        }
        switch (c.getINS()) {
            case 0xCA:
                return concat(new byte[]{0x01, (byte) 0x81, 0x00, (byte) tokenId.length}, tokenId);
            case 0x46:
                return c.getP1() == 0x81 ? publicKey(c.getP2()) : generate(c.getP2());
            case 0x22:
                keyRef = tags(c.getData(), 0, c.getData().length).get(0x84)[0] & 0xFF;
                return new byte[0];
            case 0x2A:
                if (p1p2 == 0x9E9A)
                    return sign(c);
                if (p1p2 == 0x00A8)
                    return verifySignature(c.getData());
                throw new Status(0x6A86);
            default:
                return iso(c);
        }
    }

    @Override
    protected Node createIn(byte[] template)
    {
        if (template[2] != 0x10)
            return super.createIn(template);
        return (keyType(template) & 0x10) == 0 ? privateKeys : publicKeys;
    }

    private static int keyType(byte[] template)
    {
        return tags(template, 0, template.length).get(0x85)[0];
    }

    private Node keyFile(Node folder, int id)
    {
        Node file = folder.children.get(id);
        if (file == null)
            throw new Status(0x6A82);
        return file;
    }

    private byte[] generate(int id)
    {
        requirePin();
        Node privateFile = keyFile(privateKeys, id);
        Node publicFile = keyFile(publicKeys, id);
        KeyPair pair = CardKeys.generate(keyType(privateFile.template) == GOST_PRIVATE);
        privateFile.key = pair.getPrivate().getEncoded();
        publicFile.key = pair.getPublic().getEncoded();
        return new byte[0];
    }

    private byte[] publicKey(int id)
    {
        Node file = keyFile(publicKeys, id);
        if (file.key == null)
            throw new Status(0x6A88);
        boolean gost = keyType(keyFile(privateKeys, id).template) == GOST_PRIVATE;
        return gost ? CardKeys.reverseHalves(CardKeys.gostPoint(file.key)) : CardKeys.reverse(CardKeys.modulus(file.key));
    }

    private byte[] sign(CommandAPDU c)
    {
        requirePin();
        chain.write(c.getData(), 0, c.getData().length);
        if ((c.getCLA() & 0x10) != 0)
            return new byte[0];
        byte[] input = chain.toByteArray();
        chain.reset();
        Node file = keyFile(privateKeys, keyRef);
        if (file.key == null)
            throw new Status(0x6A88);
        int type = keyType(file.template);
        if (type == GOST_PRIVATE)
            return CardKeys.reverseHalves(CardKeys.gostSign(file.key, input));
        if (type != RSA_PRIVATE || input.length != 256)
            throw new Status(0x6A80);
        return CardKeys.reverse(CardKeys.rsa(file.key, CardKeys.reverse(input)));
    }

    private byte[] verifySignature(byte[] data)
    {
        Map<Integer, byte[]> tags = tags(data, 0, data.length);
        byte[] hash = tags.get(0x9A);
        byte[] signature = CardKeys.reverseHalves(tags.get(0x9E));
        if (!CardKeys.gostVerify(CardKeys.reverseHalves(tags.get(0x9C)), hash, signature))
            throw new Status(0x6988);
        return new byte[0];
    }
}
