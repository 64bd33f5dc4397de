package DravoDor;

class AlgorithmOids
{
  public String name = "";
  public String oid = "";

  public AlgorithmOids(String name, String oid)
  {
    this.name = name;
    this.oid = oid;
  }

  /**
   * Returns the ASN.1 OID for the given "well-known" name of an algorithm.
   *
   * @param name
   *          A "well-known" name for an algorithm
   * @return The corresponding ASN.1 OID for the algorithm, or the given
   *         name if it is not known.
   */
  static String oidFor( String name )
  {
    // Null or zero-length input is returned unchanged.
    if( name == null || name.length() <= 0 )
      return name;

    // Linear scan in which the first matching name wins. Unknown names are returned as given, e.g.
    // oidFor("X") is "X".
    for( int i = 0; i < TABLE.length; i++ )
      if( name.equals( TABLE[i].name ) )
        return TABLE[i].oid;
    return name;
  }

  /**
   * Returns the "well-known" name for the given ASN.1 OID.
   *
   * @param oid
   *          ASN.1 object identifier.
   * @return The corresponding "well-known" name for the given OID, or the
   *         given OID if it is not known.
   */
  static String nameFor( String oid )
  {
    if( oid == null || oid.length() <= 0 )
      return oid;

    // Several names share an OID, so the first entry wins: "1.2.840.113549.3.2" gives "RC2",
    // "1.3.14.3.2.7" gives "DES", and "2.16.840.1.101.3.4.2.1" gives "SHA256".
    for( int i = 0; i < TABLE.length; i++ )
      if( oid.equals( TABLE[i].oid ) )
        return TABLE[i].name;

    return oid;
  }

  /**
   * Order matters for nameFor. The name listed first for an OID is the one returned, so a new
   * alias must go after its preferred name.
   */
  private static final AlgorithmOids[] TABLE =
  { new AlgorithmOids( "RC2" , "1.2.840.113549.3.2" ), // RSA
      new AlgorithmOids( "RC2CBC40" , "1.2.840.113549.3.2" ), // RSA
      new AlgorithmOids( "RC2CBC64" , "1.2.840.113549.3.2" ), // RSA
      new AlgorithmOids( "RC2CBC128" , "1.2.840.113549.3.2" ), // RSA
      new AlgorithmOids( "SHA1" , "1.3.14.3.2.26" ),
      new AlgorithmOids( "MD2" , "1.2.840.113549.2.2" ), // RSA
      new AlgorithmOids( "MD5" , "1.2.840.113549.2.5" ), // RSA
      new AlgorithmOids( "MD2RSA" , "1.2.840.113549.1.1.2" ), // RSA
      new AlgorithmOids( "MD4RSA" , "1.2.840.113549.1.1.3" ), // RSA
      new AlgorithmOids( "MD5RSA" , "1.2.840.113549.1.1.4" ), // RSA
      new AlgorithmOids( "SHA1RSA" , "1.2.840.113549.1.1.5" ), // RSA
      new AlgorithmOids( "RC2CBC" , "1.2.840.113549.3.2" ), // RSA

      new AlgorithmOids( "RC4" , "1.2.840.113549.3.4" ), // RSA
      new AlgorithmOids( "DES" , "1.3.14.3.2.7" ),
      new AlgorithmOids( "3DES" , "1.2.840.113549.3.7" ), // RSA
      new AlgorithmOids( "DESCBC" , "1.3.14.3.2.7" ),

      new AlgorithmOids( "3DESCBC" , "1.2.840.113549.3.7" ), // RSA
      new AlgorithmOids( "DES_EDE3_CBC" , "1.2.840.113549.3.7" ), // RSA

      new AlgorithmOids( "AES" , "2.16.840.1.101.3.4.1.2" ), // CBC
      new AlgorithmOids( "AESCBC128" , "2.16.840.1.101.3.4.1.2" ), // CBC
      new AlgorithmOids( "AESCBC192" , "2.16.840.1.101.3.4.1.22" ), // CBC
      new AlgorithmOids( "AESCBC256" , "2.16.840.1.101.3.4.1.42" ), // CBC
      new AlgorithmOids( "AESGCM" , "2.16.840.1.101.3.4.1.6" ), // GCM
      new AlgorithmOids( "AESGCM128" , "2.16.840.1.101.3.4.1.6" ), // GCM
      new AlgorithmOids( "AESGCM192" , "2.16.840.1.101.3.4.1.26" ), // GCM
      new AlgorithmOids( "AESGCM256" , "2.16.840.1.101.3.4.1.46" ), // GCM

      new AlgorithmOids( "SHA256" , "2.16.840.1.101.3.4.2.1" ), // sha256
      new AlgorithmOids( "SHA-256" , "2.16.840.1.101.3.4.2.1" ), // sha256
      new AlgorithmOids( "SHA384" , "2.16.840.1.101.3.4.2.2" ), // sha384
      new AlgorithmOids( "SHA-384" , "2.16.840.1.101.3.4.2.2" ), // sha384
      new AlgorithmOids( "SHA512" , "2.16.840.1.101.3.4.2.3" ), // sha512
      new AlgorithmOids( "SHA-512" , "2.16.840.1.101.3.4.2.3" ), // sha512 
      new AlgorithmOids( "SHA224" , "2.16.840.1.101.3.4.2.4" ), // sha224
      new AlgorithmOids( "SHA-224" , "2.16.840.1.101.3.4.2.4" ), // sha224
  };
}
