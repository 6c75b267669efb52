/*
 * Unlike a real PC/SC reader, the card here never leaves, so the presence checks answer at once
 * and ignore their timeout. Each connect opens the card afresh from the reader's own file.
 */
package stubs.pcsc;

import java.io.File;
import java.nio.ByteBuffer;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * Stand-in card reader with its card always inserted; the card lives in a file of its own.
 */
final class StubTerminal extends CardTerminal
{
    private final String name;
    private final String kind;
    private final String pin;
    private final File file;

    StubTerminal(String name, String kind, String pin, File cards)
    {
        this.name = name;
        this.kind = kind;
        this.pin = pin;
        this.file = new File(cards, name.replaceAll("[^A-Za-z0-9]", "_") + ".card");
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public Card connect(String protocol) throws CardException
    {
        final SmartCard card = SmartCard.open(file, kind, pin);
        return new Card() {
            private final CardChannel channel = new CardChannel() {
                @Override
                public Card getCard()
                {
                    return card();
                }

                @Override
                public int getChannelNumber()
                {
                    return 0;
                }

                @Override
                public ResponseAPDU transmit(CommandAPDU command) throws CardException
                {
                    return new ResponseAPDU(card.transmit(command));
                }

                @Override
                public int transmit(ByteBuffer command, ByteBuffer response) throws CardException
                {
                    byte[] apdu = new byte[command.remaining()];
                    command.get(apdu);
                    byte[] answer = card.transmit(new CommandAPDU(apdu));
                    response.put(answer);
                    return answer.length;
                }

                @Override
                public void close() throws CardException
                {
                    throw new IllegalStateException("Cannot close basic channel");
                }
            };

            private Card card()
            {
                return this;
            }

            @Override
            public ATR getATR()
            {
                return new ATR(new byte[]{0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01});
            }

            @Override
            public String getProtocol()
            {
                // Gives back the protocol string as it was asked for, even "*", where a real PC/SC
                // card reports the protocol it settled on.
                return protocol;
            }

            @Override
            public CardChannel getBasicChannel()
            {
                return channel;
            }

            @Override
            public CardChannel openLogicalChannel() throws CardException
            {
                throw new CardException("No logical channels");
            }

            @Override
            public void beginExclusive()
            {
            }

            @Override
            public void endExclusive()
            {
            }

            @Override
            public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException
            {
                throw new CardException("No control commands");
            }

            // Only resets the card. Unlike PC/SC, which throws IllegalStateException on use after
            // disconnect, this card stays usable.
            @Override
            public void disconnect(boolean reset)
            {
                if (reset)
                    card.reset();
            }
        };
    }

    @Override
    public boolean isCardPresent()
    {
        return true;
    }

    @Override
    public boolean waitForCardPresent(long timeout)
    {
        return true;
    }

    @Override
    public boolean waitForCardAbsent(long timeout)
    {
        return false;
    }
}
