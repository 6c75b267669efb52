/*
 * Adapts an ECIolaPrivateKeySpec to the PrivateKey interface under the name ECGOST3410, passing
 * format and encoding through from the spec; with no spec both return null. The copy constructor
 * shares the other key's spec.
 */
package kz.obsaren.jce.provider;

import java.security.PrivateKey;

import kz.obsaren.jce.spec.ECIolaPrivateKeySpec;

public class JCEIolaECPrivateKey
	implements PrivateKey
{
	private static final String	keyAlgorithm = "ECGOST3410";
	private ECIolaPrivateKeySpec keySpec = null;
	
	public JCEIolaECPrivateKey()
	{
	}
	
	public JCEIolaECPrivateKey(JCEIolaECPrivateKey key) 
	{
		this.keySpec = key.keySpec;
	}
	
	public JCEIolaECPrivateKey(ECIolaPrivateKeySpec key) 
	{
	    this.keySpec = key;
	}
	
	public String getAlgorithm() 
	{
	    return keyAlgorithm;
	}

	public String getFormat() 
	{
	    return keySpec == null ? null : keySpec.getFormat();
	}

	public byte[] getEncoded() 
	{
	    return keySpec == null ? null : keySpec.getEncoded();
	}
}
