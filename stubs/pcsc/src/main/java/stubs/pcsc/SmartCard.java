/*
 * Abstract base card. transmit hands each APDU to the subclass's process. A thrown Status becomes
 * the two-byte answer; otherwise 9000 is appended to the data. Either way the card is then written
 * back to its file. open keeps one instance per file in this JVM, so callers that open the same
 * file share one card and its current selection.
 */
package stubs.pcsc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;

/**
 * Stand-in smart card (a device that can't be had here): the ISO 7816-4 commands the card
 * drivers share (SELECT, CREATE and DELETE FILE, READ and UPDATE BINARY, VERIFY with retry
 * counting, CHANGE REFERENCE DATA, GET CHALLENGE). Each card kind adds its own commands. The
 * whole card is kept in a file and written back after every command, so it outlives a run.
 */
abstract class SmartCard implements Serializable
{
    private static final long serialVersionUID = 1L;
    private static final Map<File, SmartCard> OPEN = new HashMap<File, SmartCard>();

    /** A status word other than 9000, ending the command. */
    static final class Status extends RuntimeException
    {
        final int sw;

        Status(int sw)
        {
            super(Integer.toHexString(sw));
            this.sw = sw;
        }
    }

    /** A DF or an EF; keyFile EFs hold key material the card never lets out as binary. */
    static final class Node implements Serializable
    {
        private static final long serialVersionUID = 1L;
        final int fid;
        final boolean df;
        final Node parent;
        final byte[] template;
        final Map<Integer, Node> children = new LinkedHashMap<Integer, Node>();
        byte[] data;
        byte[] key;

        Node(Node parent, int fid, boolean df, int size, byte[] template)
        {
            this.parent = parent;
            this.fid = fid;
            this.df = df;
            this.data = new byte[size];
            this.template = template;
            if (parent != null)
                parent.children.put(fid, this);
        }

        /** FCP: 62 L, the file size 80 02 first, then the template's other tags. */
        byte[] fcp()
        {
            byte[] size = {(byte) 0x80, 0x02, (byte) (data.length >> 8), (byte) data.length};
            return tlv(0x62, concat(size, template));
        }
    }

    protected final Node mf = new Node(null, 0x3F00, true, 0, dfTemplate(0x3F00));
    private byte[] pin;
    private final int maxTries;
    private int tries;

    private transient File file;
    protected transient Node currentDf;
    protected transient Node currentEf;
    protected transient boolean verified;

    protected SmartCard(byte[] pin, int maxTries)
    {
        this.pin = pin;
        this.maxTries = maxTries;
        this.tries = maxTries;
    }

    /** The card of this file: the one already open in this JVM, the one saved, or a new one. */
    static synchronized SmartCard open(File file, String kind, String pin) throws CardException
    {
        SmartCard card = file.exists() ? OPEN.get(file) : null;
        try {
            if (card == null && file.exists()) {
                ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
                try {
                    card = (SmartCard) in.readObject();
                } finally {
                    in.close();
                }
            } else if (card == null) {
                card = create(kind, pin);
            }
        } catch (IOException ex) {
            throw new CardException(ex);
        } catch (ClassNotFoundException ex) {
            throw new CardException(ex);
        }
        card.file = file;
        card.reset();
        OPEN.put(file, card);
        card.save();
        return card;
    }

    private static SmartCard create(String kind, String pin) throws CardException
    {
        if (kind.equals("kaztoken"))
            return new KaztokenCard(pin);
        if (kind.equals("kzidcard"))
            return new KzIdCard(pin);
        if (kind.equals("etokenjava"))
            return new EtokenJavaCard(pin);
        throw new CardException("Unknown card kind " + kind);
    }

    /** Power on: nothing verified, the MF selected. */
    void reset()
    {
        verified = false;
        currentDf = mf;
        currentEf = null;
    }

    synchronized byte[] transmit(CommandAPDU command)
    {
        byte[] answer;
        try {
            answer = concat(process(command), new byte[]{(byte) 0x90, 0x00});
        } catch (Status status) {
            answer = new byte[]{(byte) (status.sw >> 8), (byte) status.sw};
        }
        save();
        return answer;
    }

    /** Writes the card to its file, unless a new card took its place there. */
    private void save()
    {
        synchronized (SmartCard.class) {
            if (OPEN.get(file) != this)
                return;
        }
        try {
            file.getParentFile().mkdirs();
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
            try {
                out.writeObject(this);
            } finally {
                out.close();
            }
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot keep the card in " + file, ex);
        }
    }

    /** Response data of one command; a status other than 9000 is thrown as Status. */
    protected abstract byte[] process(CommandAPDU c);

    protected byte[] iso(CommandAPDU c)
    {
        switch (c.getINS()) {
            case 0xA4:
                return select(c);
            case 0xB0:
                return readBinary(c);
            case 0xD6:
                return updateBinary(c);
            case 0xE0:
                return createFile(c.getData());
            case 0xE4:
                return deleteFile(c.getData());
            case 0x20:
                return verify(c.getData());
            case 0x24:
                return changeReferenceData(c);
            case 0x84:
                return random(c.getNe());
            default:
                throw new Status(0x6D00);
        }
    }

    private byte[] select(CommandAPDU c)
    {
        byte[] id = c.getData();
        Node node = null;
        if (c.getP1() == 0x08) {
            node = mf;
            for (int i = 0; node != null && i + 1 < id.length; i += 2)
                node = node.children.get(fid(id, i));
        } else if (id.length == 2 && fid(id, 0) == 0x3F00) {
            node = mf;
        } else if (id.length == 2) {
            node = currentDf.children.get(fid(id, 0));
            if (node != null && (c.getP1() == 0x01 && !node.df || c.getP1() == 0x02 && node.df))
                node = null;
        } else {
            throw new Status(0x6A80);
        }
        if (node == null)
            throw new Status(0x6A82);
        currentDf = node.df ? node : node.parent;
        currentEf = node.df ? null : node;
        // Only a P2 with both bits of 0C set gets no data here. Every other P2 gets the FCP,
        // including 00 (FCI) and 08 (FMD), where ISO 7816-4 returns FCI or FMD instead.
        return (c.getP2() & 0x0C) == 0x0C ? new byte[0] : node.fcp();
    }

    /** Where CREATE FILE puts a file of this template: the current DF. */
    protected Node createIn(byte[] template)
    {
        return currentDf;
    }

    private byte[] createFile(byte[] fcp)
    {
        Map<Integer, byte[]> tags = tags(fcp, 2, fcp.length);
        ByteArrayOutputStream template = new ByteArrayOutputStream();
        for (int i = 2; i < fcp.length; i += 2 + (fcp[i + 1] & 0xFF))
            if (fcp[i] != (byte) 0x80)
                template.write(fcp, i, 2 + (fcp[i + 1] & 0xFF));
        byte[] size = tags.get(0x80);
        int fid = fid(tags.get(0x83), 0);
        Node parent = createIn(template.toByteArray());
        if (parent.children.containsKey(fid))
            throw new Status(0x6A89);
        Node node = new Node(parent, fid, tags.get(0x82)[0] == 0x38, fid(size, 0), template.toByteArray());
        currentDf = node.df ? node : parent;
        currentEf = node.df ? null : node;
        return new byte[0];
    }

    private byte[] deleteFile(byte[] id)
    {
        Node node = id.length == 0 ? currentEf : currentDf.children.get(fid(id, 0));
        if (node == null)
            throw new Status(0x6A82);
        node.parent.children.remove(node.fid);
        if (node == currentEf)
            currentEf = null;
        return new byte[0];
    }

    private byte[] readBinary(CommandAPDU c)
    {
        int offset = c.getP1() << 8 | c.getP2();
        if (currentEf == null)
            throw new Status(0x6986);
        if (offset > currentEf.data.length)
            throw new Status(0x6B00);
        // A command without an Le field has Ne 0, yet the stub still answers with up to 256 bytes.
        // ISO 7816-4 expects no response data when Le is absent.
        int length = Math.min(c.getNe() == 0 ? 256 : c.getNe(), currentEf.data.length - offset);
        return Arrays.copyOfRange(currentEf.data, offset, offset + length);
    }

    private byte[] updateBinary(CommandAPDU c)
    {
        int offset = c.getP1() << 8 | c.getP2();
        byte[] data = c.getData();
        if (currentEf == null)
            throw new Status(0x6986);
        if (offset + data.length > currentEf.data.length)
            throw new Status(0x6B00);
        System.arraycopy(data, 0, currentEf.data, offset, data.length);
        return new byte[0];
    }

    private byte[] verify(byte[] given)
    {
        if (tries == 0)
            throw new Status(0x6983);
        if (given.length == 0) {
            if (verified)
                return new byte[0];
            throw new Status(0x63C0 | tries);
        }
        verified = Arrays.equals(given, pin);
        tries = verified ? maxTries : tries - 1;
        if (!verified)
            throw new Status(tries == 0 ? 0x6983 : 0x63C0 | tries);
        return new byte[0];
    }

    private byte[] changeReferenceData(CommandAPDU c)
    {
        if (c.getP1() != 0x01)
            throw new Status(0x6A86);
        requirePin();
        pin = c.getData();
        return new byte[0];
    }

    protected void requirePin()
    {
        if (!verified)
            throw new Status(0x6982);
    }

    protected static byte[] random(int length)
    {
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    protected static int fid(byte[] bytes, int offset)
    {
        return (bytes[offset] & 0xFF) << 8 | bytes[offset + 1] & 0xFF;
    }

    protected static byte[] dfTemplate(int fid)
    {
        return new byte[]{(byte) 0x82, 0x02, 0x38, 0x00, (byte) 0x83, 0x02, (byte) (fid >> 8), (byte) fid};
    }

    /** The one-byte tags of a run of simple TLVs with one-byte lengths. */
    protected static Map<Integer, byte[]> tags(byte[] data, int from, int to)
    {
        Map<Integer, byte[]> tags = new HashMap<Integer, byte[]>();
        for (int i = from; i + 1 < to; i += 2 + (data[i + 1] & 0xFF))
            tags.put(data[i] & 0xFF, Arrays.copyOfRange(data, i + 2, i + 2 + (data[i + 1] & 0xFF)));
        return tags;
    }

    /** BER-TLV with a one or two byte tag and a definite length. */
    protected static byte[] tlv(int tag, byte[] value)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tag > 0xFFFF)
            out.write(tag >> 16);
        if (tag > 0xFF)
            out.write(tag >> 8);
        out.write(tag);
        if (value.length > 0xFF) {
            out.write(0x82);
            out.write(value.length >> 8);
        } else if (value.length > 0x7F) {
            out.write(0x81);
        }
        out.write(value.length);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    protected static byte[] concat(byte[]... parts)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
            out.write(part, 0, part.length);
        return out.toByteArray();
    }
}
