/*
 * Exposes a directory tree as a KeyStore: engineLoad reads the stream's bytes as a directory path
 * and turns each subdirectory into an alias. For each alias it reads the certificate from the
 * alias's MY folder, builds a chain by matching issuer DNs against .cer files in the store root,
 * and parses a private key from a .blob file according to the certificate's public-key algorithm.
 * Loaded and set entries live in one Hashtable keyed by upper-cased alias, and every accessor
 * upper-cases its argument, so aliases are case-insensitive. Writing the store back or setting raw
 * key bytes is unsupported.
 */
package kz.obsaren.jce.provider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import kz.obsaren.jce.spec.ECIolaPrivateKeySpec;
import kz.obsaren.jce.spec.IolaRSAPrivateKeySpec;
import kz.obsaren.util.BigIntegers;
import org.bouncycastle.util.io.Streams;
import org.bouncycastle.jce.provider.X509CertificateObject;

/**
 * KeyStore class reading private keys (.blob) and certificates (.cer) from a directory tree
 */

public class JDKBinKeyStore extends KeyStoreSpi
{
	/**
	 * Checked against the first byte of the blob in getRSAPrivateKeySpecFromBytes; the header size
	 * plus 4 gives the offset where reading starts.
	 */
	private static final byte PRIVATEKEYBLOB = 0x07;
	private static final byte BLOBHEADERSIZE = 0x08;

	/**
	 * A key entry has privKey set; otherwise it is a certificate entry. date keeps its
	 * construction time unless a certificate's notBefore replaces it.
	 */
	private class StoreEntry
	{
	    public String alias = "";
	    public Date date = new Date();
	    public Certificate[] certChain = null;
	    public Certificate cert = null;
	    public Key privKey = null;
	}

	/**
	 * Keys are upper-cased aliases, so engineAliases returns the upper-cased form, e.g. "user1" is
	 * listed as "USER1".
	 */
	private Hashtable<String, StoreEntry> entries = new Hashtable<String, StoreEntry>();

	public Key engineGetKey(String alias, char[] password)
	throws NoSuchAlgorithmException, UnrecoverableKeyException {
		// The password is not used; keys are held and returned as stored.
		StoreEntry entry = entries.get(alias.toUpperCase());
		return (entry == null) ? null : entry.privKey;
	}

	public Certificate[] engineGetCertificateChain(String alias) {
		StoreEntry entry = entries.get(alias.toUpperCase());
		return (entry == null) ? null : entry.certChain;
	}

	public Certificate engineGetCertificate(String alias) {
		StoreEntry entry = entries.get(alias.toUpperCase());
		return (entry == null) ? null : entry.cert;
	}

	public Date engineGetCreationDate(String alias) {
		StoreEntry entry = entries.get(alias.toUpperCase());
		return (entry == null) ? null : entry.date;
	}

	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		if ((key == null) || (chain == null)) {
			throw new KeyStoreException("Invalid arguments");
		}
		try {
			boolean newEntry = false;
			// An existing entry is updated in place, so put is needed only for a new one; the
			// Hashtable already holds the reference to an existing one.
			StoreEntry entry = entries.get(alias.toUpperCase());
			if (entry == null) {
				newEntry = true;
				entry = new StoreEntry();
				entry.alias = alias.toUpperCase();
			}
			// chain[0] is taken as the entry's own certificate; an empty chain throws
			// ArrayIndexOutOfBoundsException, which the catch rethrows as KeyStoreException.
			entry.cert = chain[0];
			entry.certChain = chain;
			entry.privKey = key;
			// The creation date is the certificate's notBefore, not the time of the call; a
			// certificate that is not an X509CertificateObject fails the cast and is reported as
			// KeyStoreException.
			entry.date = ((X509CertificateObject) entry.cert).getNotBefore();
			if (newEntry == true) {
				entries.put(alias.toUpperCase(), entry);
			}
		}
		catch (Exception e) {
			throw new KeyStoreException(e.getMessage());
		}
	}

	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException,
	UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		boolean newEntry = false;
		StoreEntry entry = entries.get(alias.toUpperCase());
		if (entry == null) {
		    newEntry = true;
		    entry = new StoreEntry();
		    entry.alias = alias.toUpperCase();
		}
		// On an alias that already has a key, privKey and certChain are kept, so engineIsKeyEntry
		// stays true while only cert and date change.
		entry.cert = cert;
		entry.date = ((X509CertificateObject) entry.cert).getNotBefore();
		if (newEntry == true) {
		    entries.put(alias.toUpperCase(), entry);
		}
	}

	public void engineDeleteEntry(String alias) throws KeyStoreException {
		entries.remove(alias.toUpperCase());
	}

	public Enumeration<String> engineAliases() {
		return entries.keys();
	}

	public boolean engineContainsAlias(String alias) {
		return (entries.get(alias.toUpperCase()) != null);
	}

	public int engineSize() {
		return entries.size();
	}

	public boolean engineIsKeyEntry(String alias) {
		StoreEntry entry = entries.get(alias.toUpperCase());
		if (entry == null) {
			return false;
		}
		return (entry.privKey != null);
	}

	public boolean engineIsCertificateEntry(String alias) {
		StoreEntry entry = entries.get(alias.toUpperCase());
		if (entry == null) {
			return false;
		}
		return (entry.privKey == null);
	}

	public String engineGetCertificateAlias(Certificate cert) {
		Enumeration<StoreEntry> ent = entries.elements();
		while (ent.hasMoreElements()) {
			StoreEntry entry = ent.nextElement();
			// Returns the first match in Hashtable enumeration order, upper-cased.
			if (entry.cert.equals(cert)) {
				return entry.alias.toUpperCase();
			}
		}
		return null;
	}

	public void engineStore(OutputStream stream, char[] password) throws IOException,
	NoSuchAlgorithmException, CertificateException, UnsupportedOperationException {
		// Contents come only from engineLoad or the in-memory setters.
		throw new UnsupportedOperationException();
	}

	public void engineLoad(InputStream stream, char[] password) throws IOException,
	NoSuchAlgorithmException,CertificateException, FileNotFoundException {
		// A null stream empties the store, which is how KeyStore.load(null, ...) initializes it.
		if (stream == null) {
			entries.clear();
			return;
		}
		// The stream holds a path, not keystore data; its bytes are decoded with the platform
		// default charset, e.g. the bytes of "/ks" name the directory /ks.
		byte[] streamData = Streams.readAll(stream);
		String storePath = new String(streamData);
		File dir = new File(storePath);
		// The check runs before clear, so a bad path leaves earlier entries in place.
		if (!dir.isDirectory()) {
			throw new IOException("Specified directory not found");
		}

		entries.clear();
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			// Only subdirectories become aliases; plain files at the root are not entries but are
			// scanned as issuer candidates when chains are built.
			if (files[i].isDirectory()) {
				StoreEntry entry = null;
				try {
					entry = readEntry(storePath, files[i].getName());
				} catch (NoSuchProviderException e) {
					throw new CertificateException(e.getMessage());
				} catch (InvalidKeySpecException e) {
					throw new CertificateException(e.getMessage());
				}
				// An entry is added only when a certificate was found, since the second condition
				// also requires cert; an alias folder without a certificate is dropped.
				if ((entry.cert != null) || (entry.privKey != null && entry.cert != null && entry.certChain != null)) {
					entries.put(entry.alias.toUpperCase(), entry);
				}
			}
		}
	}

	/**
	 * The alias is upper-cased for the entry, but file paths use the directory name unchanged.
	 */
	private StoreEntry readEntry(String path, String alias) throws FileNotFoundException,
	IOException, CertificateException, NoSuchProviderException, NoSuchAlgorithmException, InvalidKeySpecException {
		StoreEntry entry = new StoreEntry();
		entry.alias = alias.toUpperCase();

		entry.cert = getCertificateFromFile(path, alias);
		entry.certChain = getCertificateChainFromFile(path, alias);
		// The key needs the certificate, because the algorithm to parse it with comes from the
		// certificate's public key.
		entry.privKey = getPrivateKeyFromFile(path, alias, entry.cert);
		if (entry.cert != null) {
			entry.date = ((X509CertificateObject) entry.cert).getNotBefore();
		}
		return entry;
	}

	private static PrivateKey getPrivateKeyFromFile(String path, String alias, Certificate cert) throws NoSuchAlgorithmException, NoSuchProviderException,
	InvalidKeySpecException, IOException {
		byte[] keyBytes = null;
		// Without a certificate no .blob file is read.
		if (cert == null) {
			return null;
		}

		try {
			// E.g. store "/ks" and alias "user1" give /ks/user1/user1.blob.
			FileInputStream fs = new FileInputStream(path+File.separator+alias+File.separator+alias+".blob");
			keyBytes = Streams.readAll(fs);
			fs.close();
		}
		catch (FileNotFoundException e) {
			// A missing or unreadable blob yields a null key, so the alias loads as a certificate
			// entry.
			e.toString();
			return null;
		}
		catch (IOException e) {
			e.toString();
			return null;
		}
		PrivateKey key = null;
		String alg = ((X509CertificateObject) cert).getPublicKey().getAlgorithm();
		// Any algorithm other than ECGOST3410 or RSA throws NoSuchAlgorithmException, which
		// escapes engineLoad and stops the load after entries were cleared.
		if (alg.compareTo("ECGOST3410") == 0) {
		    ECIolaPrivateKeySpec keySpec = new ECIolaPrivateKeySpec(keyBytes);
		    key = new JCEIolaECPrivateKey(keySpec);
		}
		else if (alg.compareTo("RSA") == 0) {
		    IolaRSAPrivateKeySpec keySpec = new IolaRSAPrivateKeySpec(keyBytes);
		    key = new JDKIolaRSAPrivateKey(keySpec);
		}
		else {
		    throw new NoSuchAlgorithmException("Unsupported algorithm");
		}
		return key;
	}

	private static Certificate getCertificateFromFile(String path, String alias)
	throws CertificateException, NoSuchProviderException  {
		// E.g. store "/ks" and alias "user1" give /ks/user1/MY/user1.cer.
		return getCertificateFromFile(path+File.separator+alias+File.separator+"MY"+File.separator+alias+".cer");
	}

	private static Certificate getCertificateFromFile(String fullCertName)
	throws CertificateException, NoSuchProviderException {
		Certificate cert = null;
		try {
			FileInputStream fs = new FileInputStream(fullCertName);
			// The factory is looked up by provider name, so NoSuchProviderException is thrown if
			// that provider is not registered; a missing file returns null, while unparsable
			// content throws CertificateException.
			CertificateFactory cf = CertificateFactory.getInstance("X.509", IolaProvider.PROVIDER_NAME);
			cert = cf.generateCertificate(fs);
			fs.close();
			return cert;
		}
		catch (FileNotFoundException e) {
			e.toString();
			return null;
		}
		catch (IOException e) {
			e.toString();
			return null;
		}
	}

	private static Certificate[] getCertificateChainFromFile(String path, String alias)
	throws CertificateException, NoSuchProviderException {
		Vector<Certificate> certs = new Vector<Certificate>();
		// The end certificate is read a second time here; the chain starts with it and continues
		// with issuers in upward order.
		Certificate userCert = getCertificateFromFile(path, alias);
		if (userCert == null) {
			return null;
		}
		certs.add(userCert);
		// path is the store root, so issuers are searched only among .cer files directly in that
		// directory.
		addIssuerCertToChain(path, userCert, certs);
		Certificate[] certsArray = new Certificate[certs.size()];
		for (int i = 0; i < certs.size(); i++) {
			certsArray[i] = certs.elementAt(i);
		}
		return certsArray;
	}

	private static void addIssuerCertToChain(String path, Certificate cert, Vector<Certificate> chain)
	throws CertificateException, NoSuchProviderException {
		Principal issuerDn = ((X509CertificateObject) cert).getIssuerDN();
		File dir = new File(path);
		if (!dir.exists()) {
			throw new CertificateException("Specified directory not found");
		}
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			// A file is accepted when the index of ".cer" equals the name length minus 4, e.g.
			// "root.cer" gives 4 == 4.
			if ((files[i].isFile()) && (files[i].getName().indexOf(".cer") == (files[i].getName().length()-4))) {
				try {
					Certificate tmpCert = getCertificateFromFile(files[i].getPath());
					Principal dn = ((X509CertificateObject) tmpCert).getSubjectDN();
					if (issuerDn.equals(dn)) {
						chain.add(tmpCert);
						// Recursion stops at a self-signed certificate whose subject equals its
						// issuer; break keeps only the first matching issuer at each level.
						if (!dn.equals(((X509CertificateObject) tmpCert).getIssuerDN())){
							addIssuerCertToChain(path, tmpCert, chain);
						}
						break;
					}
				}
				catch (CertificateException e) {
					// A file that fails to parse as a certificate is skipped and the scan
					// continues.
					e.toString();
				}
			}
		}
	}

	/**
	 * Fields are read big-endian in sequence after a 4-byte bit length: public exponent of 4
	 * bytes, modulus and private exponent of bitLen/8 bytes, primes, CRT exponents and coefficient
	 * of bitLen/16 bytes; e.g. bitLen 2048 gives 256 and 128 bytes.
	 */
	private static RSAPrivateCrtKeySpec getRSAPrivateKeySpecFromBytes(byte[] bytes)  throws InvalidKeySpecException, IOException
	{
		int offset = 0;
		if (bytes[offset] != PRIVATEKEYBLOB) {
		    throw new InvalidKeySpecException("Data is not a private key");
		}
		offset += BLOBHEADERSIZE+4;
		ByteArrayInputStream bs = new ByteArrayInputStream(bytes, offset, bytes.length - offset);
		BigInteger bigBitLen = BigIntegers.getFromByteStream(bs, 4, true);
		int bitLen = bigBitLen.intValue();
		offset = 4;
		// get first big int with length = 4 bytes from byte stream:
		int len = 4;
		BigInteger publicExponent = BigIntegers.getFromByteStream(bs, len, true);
		offset += len;
		// get second big int with length = (bitLen / 8) bytes from byte stream:
		len = bitLen / 8;
		BigInteger modulus = BigIntegers.getFromByteStream(bs, len, true);
		offset += len;
		// get third big int with length = (bitLen / 16) bytes from byte stream:
		len = bitLen / 16;
		BigInteger primeP = BigIntegers.getFromByteStream(bs, len, true);
		offset += len;
		// get fourth big int with length = (bitLen / 16) bytes from byte stream:
		len = bitLen / 16;
		BigInteger primeQ = BigIntegers.getFromByteStream(bs, len, true);
		offset += len;
		// get fifth big int with length = (bitLen / 16) bytes from byte stream:
		len = bitLen / 16;
		BigInteger exponentP = BigIntegers.getFromByteStream(bs, len, true);
		offset += len;
		// get sixth big int with length = (bitLen / 16) bytes from byte stream:
		len = bitLen / 16;
		BigInteger exponentQ = BigIntegers.getFromByteStream(bs, len, true);
		offset += len;
		// get seventh big int with length = (bitLen / 16) bytes from byte stream:
		len = bitLen / 16;
		BigInteger coefficient = BigIntegers.getFromByteStream(bs, len, true);
		offset += len;
		// get eighth big int with length = (bitLen / 8) bytes from byte stream:
		len = bitLen / 8;
		BigInteger privateExponent = BigIntegers.getFromByteStream(bs, len, true);
		offset += len;
		bs.close();
		return new RSAPrivateCrtKeySpec(modulus, publicExponent, privateExponent, primeP, primeQ, exponentP, exponentQ, coefficient);
	}
}
