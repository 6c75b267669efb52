/*
 * Holds one GOST public key as raw bytes in keyBlob and converts it between a 16-byte
 * header-prefixed blob, a SubjectPublicKeyInfo and separate X/Y arrays. The setters store the
 * bytes and then updateDependencies recomputes the cached X, Y, whole-blob BigInteger and hex
 * string. getKey writes the header fields in the order setKeyBlob(byte[]) reads them. getInstance
 * hands every caller the same object, so each set call replaces the key all of them see.
 */
package kz.obsaren.jce.provider;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import kz.obsaren.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.cryptopro.GOST3410PublicKeyAlgParameters;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import kz.obsaren.util.ByteUtils;

public class IolaGOST3410GTPublicKey
{
	/**
	 * These are the header defaults getKey writes. bType and bVersion are overwritten by the
	 * input's first two bytes even when that header is rejected.
	 */
	private double bType = 0x06;
	private double bVersion = 0x02;
	private byte reserved[] = { 0x00, 0x00 };
	private int algID = 0xAA3A;
	private int magic = 0x31434500;
	private int bitlen;
	private byte keyBlob[];
	private BigInteger keyX = null;
	private BigInteger keyY = null;
	private BigInteger keyBlobBigInt = null;
	private String keyString = null;
	
	private static IolaGOST3410GTPublicKey instance;
	
	private IolaGOST3410GTPublicKey()
	{
	
	}
	
	public static IolaGOST3410GTPublicKey getInstance()
	{
		if(instance == null)
		{
			instance = new IolaGOST3410GTPublicKey();
		}
	
		return instance;
	}
	
	/**
	 * Reads type at offset 0, version at 1, reserved at 2–3, algID at 4, magic at 8 and bitlen at
	 * 12, then takes bitlen / 8 key bytes from offset 16. Any other type/version keeps the
	 * previous blob and re-derives from it.
	 */
	public void setKeyBlob(byte b[])
	{
	
		bType = b[0];
		bVersion = b[1];
		if(bType == 0x06 && bVersion == 0x02)
		{
			reserved = ByteUtils.copyByte(b, 2, 2);
			algID = ByteUtils.byteToInt(b, 4);
			magic = ByteUtils.byteToInt(b, 8);
			bitlen = ByteUtils.byteToInt(b, 12);
			keyBlob = new byte[bitlen / 8];
			keyBlob = ByteUtils.copyByte(b, 16, bitlen / 8);
		}
		if (keyBlob != null)
			updateDependencies();
	}

	/**
	 * The key bits must decode as an ASN.1 octet string, and a read error becomes
	 * IllegalArgumentException. Those octets become the whole blob, with no header.
	 */
	public void setKeyBlob(SubjectPublicKeyInfo keyInfo)
	{
		DERBitString pubKey = keyInfo.getPublicKeyData();
		ASN1InputStream          aIn = new ASN1InputStream(pubKey.getBytes());
		ASN1OctetString      octs;

		
		
        try 
        {
            octs = (ASN1OctetString)aIn.readObject();
        }
        catch (IOException ex)
        {
            throw new IllegalArgumentException("error recovering public key");
        }
        
        
		
        byte[] publicKey = octs.getOctets();
        bitlen = publicKey.length*8;
		keyBlob = new byte[bitlen / 8];
		keyBlob = ByteUtils.copyByte(publicKey, 0, bitlen / 8);
		updateDependencies();
	    
	}
	
	public SubjectPublicKeyInfo getKeySubject()
	{
		// Wraps the bare keyBlob, without the 16-byte header, in an octet string. getKeyASN
		// instead puts the header-prefixed getKey bytes in a bit string with NULL parameters.
		GOST3410PublicKeyAlgParameters alg = new GOST3410PublicKeyAlgParameters(CryptoProObjectIdentifiers.gostR3411_94_with_gostR34310_2004,
				CryptoProObjectIdentifiers.gostR3411_GT);
		
		return new SubjectPublicKeyInfo(new AlgorithmIdentifier(CryptoProObjectIdentifiers.gostR3411_94_with_gostR34310_2004, alg.getDERObject()),
				new DEROctetString(keyBlob)); 
	}
	
	public ASN1EncodableVector getKeyASN()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		AlgorithmIdentifier keyAlgobject = new AlgorithmIdentifier(CryptoProObjectIdentifiers.gostR3411_94_with_gostR34310_2004, new DERNull());
		DERBitString keyBits = new DERBitString(getKey());
		
		v.add(keyAlgobject);
		v.add(keyBits);
		return v;
	}
	
	public void setKey(byte[] b)
	{

		bitlen = b.length * 8;
		keyBlob = new byte[bitlen / 8];
		keyBlob = ByteUtils.copyByte(b, 0, bitlen / 8);
		updateDependencies();
	}
	
	/**
	 * Lays out two single bytes, the reserved pair, then algID, magic and bitlen each through
	 * ByteUtils.inverseCopyByte, then the key bytes, in an array 16 bytes longer than keyBlob.
	 * keyBlob must be set first.
	 */
	public byte[] getKey()
	{
	
		byte b[] = new byte[16 + keyBlob.length];
		int i = 0;
		b[i++] = (byte)bType;
		b[i++] = (byte)bVersion;
		for(int j = 0; j < reserved.length; j++)
			b[j + i] = reserved[j];

		i += reserved.length;
		byte algB[] = ByteUtils.inverseCopyByte(ByteUtils.intToByte(algID), 0, ByteUtils.intToByte(algID).length);
		for(int j = 0; j < algB.length; j++)
			b[j + i] = algB[j];

		i += algB.length;
		byte magicB[] = ByteUtils.inverseCopyByte(ByteUtils.intToByte(magic), 0, ByteUtils.intToByte(magic).length);
		for(int j = 0; j < magicB.length; j++)
			b[j + i] = magicB[j];

		i += magicB.length;
		byte sizeB[] = ByteUtils.inverseCopyByte(ByteUtils.intToByte(bitlen), 0, ByteUtils.intToByte(bitlen).length);
		for(int j = 0; j < sizeB.length; j++)
			b[j + i] = sizeB[j];

		i += sizeB.length;
		for(int j = 0; j < keyBlob.length; j++)
			b[j + i] = keyBlob[j];

		return b;
	}
	
	public int getAlgID()
	{
		return algID;
	}
	
	public BigInteger getKeyBlob()
	{
		
		return keyBlobBigInt;
	}
	
	public byte[] getKeyBlobByte()
	{
		return keyBlob;
	}
	
	public BigInteger getKeyX()
	{
		return keyX;
	}
	
	public BigInteger getKeyY()
	{
		return keyY;
	}
	
	public String keyToStr()
	{
		return keyString;
	}
	
	/**
	 * Concatenates X then Y. Two 32-byte arrays give a 64-byte keyBlob and a bitlen of 512,
	 * matching the 32-byte halves updateDependencies reads.
	 */
	public void setKeyBlob(byte wx[], byte wy[])
	{
		int lbyte = wx.length + wy.length; 
		bitlen = 8 * (lbyte);
		keyBlob = new byte[lbyte]; 
		for(int i = 0; i < wx.length; i++)
		{
			keyBlob[i] = wx[i];
		}
		
		for(int i = 0; i < wy.length; i++)
		{
			keyBlob[i + wx.length] = wy[i];
		}
		
		updateDependencies();
	}

	/**
	 * Drops each array's first byte and joins the rest without touching state. For example, two
	 * 33-byte arrays give 64 bytes.
	 */
	public byte[] getBlobByte(byte wx[], byte wy[])
	{
		byte wxy[] = new byte[wx.length + wy.length - 2];
		int k = 0;
		for (int i = 1; i < wx.length; i++)
			wxy[k++] = wx[i];
		
		for (int i = 1; i < wy.length; i++)
			wxy[k++] = wy[i];
		
		return wxy;
	}
	
	public boolean checkOpenKeyBlob(byte wxy[])
	{
		if(wxy[0] != 0x06 || wxy[1] != 0x02)
		{
			return false;
		}else
		{
			return true;
		}
	}
	
	public byte[] getKeyYAsByteArray()
	{
		return ByteUtils.inverseCopyByte(keyBlob, 32, 32);
	}
	
	public byte[] getKeyXAsByteArray()
	{
		return ByteUtils.inverseCopyByte(keyBlob, 0, 32);
	}
	
	/**
	 * X comes from bytes 0–31 and Y from bytes 32–63 via ByteUtils.inverseCopyByte, each read as a
	 * non-negative BigInteger. The whole blob is also kept unsigned and as hex.
	 */
	private void updateDependencies()
	{

		byte bx[] = getKeyXAsByteArray();
		keyX = new BigInteger(1, bx);
		byte by[] = getKeyYAsByteArray();
		keyY = new BigInteger(1, by);
		keyBlobBigInt = new BigInteger(1, keyBlob);
		keyString = ByteUtils.array2hex(keyBlob);
	}
	
}
