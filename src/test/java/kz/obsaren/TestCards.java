package kz.obsaren;

import java.io.File;

/**
 * The readers of the smart card stand-in (stubs/pcsc/readers.properties).
 */
public final class TestCards
{
    public static final String KAZTOKEN = "DigiFlow LLP. KAZTOKEN 0";
    public static final String KZIDCARD = "OMNIKEY CardMan 2020 0";
    public static final String ETOKENJAVA = "eToken Java 0";

    private TestCards()
    {
    }

    /** Takes the card out of the reader's card file, so that the next connection finds a new card. */
    public static void fresh(String reader)
    {
        new File(System.getProperty("stubs.pcsc.cards"), reader.replaceAll("[^A-Za-z0-9]", "_") + ".card").delete();
    }
}
