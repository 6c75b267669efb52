package kz.obsaren.jce.interfaces;

/**
 * interface for classes that allow EC Point encoding to be turned on and off.
 */
public interface ECPointEncoder
{
    /**
     * Selects the style used when this key's point is encoded.
     */
    void setPointFormat(String style);
}
