package stubs.pcsc;

import java.security.Provider;

/**
 * Stand-in for the PC/SC smart card service (readers and cards are devices that can't be had
 * here): serves TerminalFactory type "PC/SC", the default type, with the stand-in readers.
 * pcsc.security puts it in the place of the JDK's SunPCSC provider.
 */
public final class StubCardProvider extends Provider
{
    public StubCardProvider()
    {
        super("StubPCSC", 1.0, "Stand-in smart card readers");
        put("TerminalFactory.PC/SC", StubTerminalFactory.class.getName());
    }
}
