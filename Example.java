import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.util.Collections;

import kz.obsaren.crypto.generators.JMAlgorithmParameterSpec;
import kz.obsaren.jce.provider.IolaProvider;

import org.bouncycastle.util.encoders.Hex;

/**
 * The IOLA provider in use: a GOST key pair generated on a Kaztoken under the alias given as
 * the first argument, then the aliases of the token's key store.
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        String reader = "DigiFlow LLP. KAZTOKEN 0";
        Security.addProvider(new IolaProvider());

        KeyStore store = KeyStore.getInstance("KaztokenStore", "IOLA");
        store.load(new ByteArrayInputStream(reader.getBytes()), "12345678".toCharArray());

        KeyPairGenerator generator = KeyPairGenerator.getInstance("TOKENECGOST34310", "IOLA");
        generator.initialize(new JMAlgorithmParameterSpec(reader, args[0]));
        KeyPair pair = generator.generateKeyPair();

        System.out.println("public key: " + new String(Hex.encode(pair.getPublic().getEncoded())));
        System.out.println("aliases: " + Collections.list(store.aliases()));
    }
}
