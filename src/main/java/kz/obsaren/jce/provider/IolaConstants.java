/*
 * Defines numeric store-type codes with matching names and converts between them, plus RT_ and
 * PROP_ integer constants that nothing here reads. The two StoreType overloads are inverses over
 * the nine ST_/STR_ pairs, so a code turned into its name and back gives the same code. Unknown
 * input never throws: an unlisted code yields an empty string, and an unlisted or null name yields
 * 0, which no ST_ constant uses.
 */
package kz.obsaren.jce.provider;

public class IolaConstants 
{

	/**
	 * Each ST_ code pairs with the STR_ name below it. The codes have gaps (1, 3, 4, 6, 13 to 17),
	 * so StoreType matches them one by one rather than using them as indices.
	 */
	public static final int ST_IOLA_FILE = 1;
	public static final String STR_IOLA_FILE = "FileStore"; 
	
	public static final int ST_IOLA_REGISTRY = 3;
	public static final String STR_IOLA_REGISTRY = "RegistryStore"; 
	
	public static final int ST_IOLA_BIN = 16;
	public static final String STR_IOLA_BIN = "BinStore"; 
	
	public static final int ST_IOLA_PKCS12 = 17;
	public static final String STR_IOLA_PKCS12 = "Pkcs12Store"; 
	
	public static final int ST_IOLA_ETOKEN_FILE = 4;
	public static final String STR_IOLA_ETOKEN_FILE = "ETokenFileStore"; 
	
	public static final int ST_IOLA_ETOKEN_JAVA = 6;
	public static final String STR_IOLA_ETOKEN_JAVA = "ETokenJavaStore"; 
	
	public static final int ST_IOLA_KZIDCARD = 14;
	public static final String STR_IOLA_KZIDCARD = "KZIDCardStore"; 
	
	public static final int ST_IOLA_KAZTOKEN = 15;
	public static final String STR_IOLA_KAZTOKEN = "KaztokenStore"; 
	
	public static final int ST_IOLA_PCARD = 13;
	public static final String STR_IOLA_PCARD = "PCardStore"; 

	/**
	 * RT_ values overlap ST_ values (RT_IOLA_REGISTRY is 1, the same as ST_IOLA_FILE), so a bare
	 * int does not tell which group it came from.
	 */
	public static final int RT_IOLA_REGISTRY = 1;
	public static final int RT_IOLA_ETOKEN = 2;

	/**
	 * PROP_ indices run from 0 to 20 without gaps, 21 values in all.
	 */
	public static final int PROP_UNIQUE_NAME = 0;
	public static final int PROP_SUBJECT_STR = 1;	 // subjectDN str
	public static final int PROP_ISSUER_STR = 2;	 // issuerDN str
	public static final int PROP_VALID_BEFORE = 3;	 // before validate time
	public static final int PROP_VALID_AFTER = 4;	 // after validate time
	public static final int PROP_PUBKEY_ALG = 5;	 // public key algorithm
	public static final int PROP_KEY_USAGE = 6;	     // key usage
	public static final int PROP_SERIAL_NUMBER = 7;
	public static final int PROP_FILE_NAME = 8;
	public static final int PROP_SUBJECT_NAME = 9;   // Subject Name
	public static final int PROP_ISSUER_NAME = 10;   // Issuer Name
	public static final int PROP_COMMONNAME_STR = 11;   // Common Name in Subject
	public static final int PROP_GIVENNAME_STR = 12;   // Given Name in Subject
	public static final int PROP_IINNAME_STR = 13;   // IIN Name in Subject
	public static final int PROP_EMAIL_STR = 14;   // E-mail Name in Subject
	public static final int PROP_COUNTRYNAME_STR = 15;   // Country Name in Subject
	public static final int PROP_STATENAME_STR = 16;   // State Name in Subject
	public static final int PROP_CITYNAME_STR = 17;   // City Name in Subject
	public static final int PROP_POSTALNAME_STR = 18;   // Postal Name in Subject
	public static final int PROP_BINNAME_STR = 19;   // BIN Name in Subject
	public static final int PROP_COMPANYNAME_STR = 20;   // Company Name in Subject

	
	/**
	 * Maps a code to its name by testing each ST_ constant in turn. For example, 16 gives
	 * BinStore, while 0 or any other unlisted value gives an empty string, never null.
	 */
	public static String StoreType(int storeType)
	{
		String _storeType = null;
		
		if (storeType == ST_IOLA_BIN)
			_storeType = STR_IOLA_BIN;
		else if (storeType == ST_IOLA_ETOKEN_FILE)
			_storeType = STR_IOLA_ETOKEN_FILE;
		else if (storeType == ST_IOLA_ETOKEN_JAVA)
			_storeType = STR_IOLA_ETOKEN_JAVA;
		else if(storeType == ST_IOLA_FILE)
			_storeType = STR_IOLA_FILE;
		else if (storeType == ST_IOLA_KAZTOKEN)
			_storeType = STR_IOLA_KAZTOKEN;
		else if (storeType == ST_IOLA_KZIDCARD)
			_storeType = STR_IOLA_KZIDCARD;
		else if (storeType == ST_IOLA_PCARD)
			_storeType = STR_IOLA_PCARD;
		else if(storeType == ST_IOLA_REGISTRY)
			_storeType = STR_IOLA_REGISTRY;
		else if (storeType == ST_IOLA_PKCS12)
			_storeType = STR_IOLA_PKCS12;
		else
			_storeType = "";
		
		return _storeType;
	}

	
	/**
	 * Reverse lookup using case-sensitive equals against each STR_ constant, so Pkcs12Store gives
	 * 17 but pkcs12store gives 0.
	 */
	public static int StoreType(String storeType)
	{
		int _storeType = 0;
		
		// A null name returns 0 before any equals call is made on it.
		if (storeType == null)
			return _storeType; 
		
		if (storeType.equals(STR_IOLA_BIN))
			_storeType = ST_IOLA_BIN;
		else if (storeType.equals(STR_IOLA_ETOKEN_FILE))
			_storeType = ST_IOLA_ETOKEN_FILE;
		else if (storeType.equals(STR_IOLA_ETOKEN_JAVA))
			_storeType = ST_IOLA_ETOKEN_JAVA;
		else if(storeType.equals(STR_IOLA_FILE))
			_storeType = ST_IOLA_FILE;
		else if (storeType.equals(STR_IOLA_KAZTOKEN))
			_storeType = ST_IOLA_KAZTOKEN;
		else if (storeType.equals(STR_IOLA_KZIDCARD))
			_storeType = ST_IOLA_KZIDCARD;
		else if (storeType.equals(STR_IOLA_PCARD))
			_storeType = ST_IOLA_PCARD;
		else if(storeType.equals(STR_IOLA_REGISTRY))
			_storeType = ST_IOLA_REGISTRY;
		else if (storeType.equals(STR_IOLA_PKCS12))
			_storeType = ST_IOLA_PKCS12;
		else
			_storeType = 0;
		
		return _storeType;
	}
}
