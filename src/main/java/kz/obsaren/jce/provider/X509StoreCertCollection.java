/*
 * Puts a CollectionStore over the collection taken from X509CollectionStoreParameters and hands
 * each selector query to it. Initialisation has to come first, and entries are not checked by type
 * here.
 */
package kz.obsaren.jce.provider;

import java.util.Collection;

import org.bouncycastle.util.CollectionStore;
import org.bouncycastle.util.Selector;
import org.bouncycastle.x509.X509CollectionStoreParameters;
import org.bouncycastle.x509.X509StoreParameters;
import org.bouncycastle.x509.X509StoreSpi;

public class X509StoreCertCollection extends X509StoreSpi
{
    private CollectionStore _store;

    /**
     * Initialise the store from the given collection parameters.
     */
    public void engineInit(X509StoreParameters params)
    {
        // Only the collection parameter kind is accepted; anything else raises
        // IllegalArgumentException with the object's toString as message.
        if (!(params instanceof X509CollectionStoreParameters)) {
            throw new IllegalArgumentException(
                    params.toString());
        }

        // Re-initialising swaps in a new store built from the new collection.
        _store = new CollectionStore(((X509CollectionStoreParameters)params).getCollection());
    }

    /**
     * Return the matches for the selector.
     */
    public Collection engineGetMatches(Selector selector)
    {
        // With no prior engineInit, _store is still null, so this throws NullPointerException.
        return _store.getMatches(selector);
    }
}
