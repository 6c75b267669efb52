/*
 * Readers come from readers.properties, one per key. Unlike PC/SC, waitForChange returns false at
 * once instead of waiting out its timeout, and list gives every reader for any state except
 * CARD_ABSENT.
 */
package stubs.pcsc;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

/**
 * Stand-in TerminalFactory: the readers of readers.properties (beside the security properties
 * file the JVM was started with), each always holding its card.
 */
public final class StubTerminalFactory extends TerminalFactorySpi
{
    private final List<CardTerminal> terminals = new ArrayList<CardTerminal>();

    public StubTerminalFactory(Object params) throws IOException
    {
        File folder = new File(System.getProperty("java.security.properties")).getAbsoluteFile().getParentFile();
        File cards = new File(System.getProperty("stubs.pcsc.cards", new File(folder, "cards").getPath()));
        Properties readers = new Properties();
        InputStream in = new FileInputStream(new File(folder, "readers.properties"));
        try {
            readers.load(in);
        } finally {
            in.close();
        }
        for (String name : readers.stringPropertyNames()) {
            String[] card = readers.getProperty(name).split(",");
            terminals.add(new StubTerminal(name, card[0].trim(), card[1].trim(), cards));
        }
    }

    @Override
    protected CardTerminals engineTerminals()
    {
        return new CardTerminals() {
            @Override
            public List<CardTerminal> list(State state) throws CardException
            {
                return state == State.CARD_ABSENT ? new ArrayList<CardTerminal>() : terminals;
            }

            @Override
            public boolean waitForChange(long timeout) throws CardException
            {
                return false;
            }
        };
    }
}
