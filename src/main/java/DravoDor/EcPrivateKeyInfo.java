/*
 * Writes the EcKey in `key` (which must be set before encodeTo runs) as one DER SEQUENCE: version
 * 0, an algorithm SEQUENCE of two OIDs ending with the key's curve, and the ECPrivateKey SEQUENCE
 * wrapped in an OCTET STRING.
 */
package DravoDor;

class EcPrivateKeyInfo extends Asn1Decoder {

    EcKey key;

    public EcPrivateKeyInfo() {
        // 48 is 0x30, the SEQUENCE tag.
        expectedTag = 48;
    }

    // PrivateKeyInfo: version, algorithm identifier, wrapped ECPrivateKey
    @Override
    public void encodeTo(DerWriter der) throws ErrorException {
        DerWriter alg = new DerWriter();
        alg.startSequence();
        alg.writeOid("1.2.840.10045.2.1");
        alg.writeOid(key.getCurveOid());

        DerWriter ecPrivateKey = new DerWriter();
        ecPrivateKey.startSequence();
        ecPrivateKey.writeInteger(1);
        ecPrivateKey.writeValue(key.privateKey, 4);
        if (key.hasPublicKey()) {
            byte[] publicPoint = key.encodePublicKey(false);
            DerWriter publicKeyField = new DerWriter();
            // The public point goes under context tag [1] (0xa1) as an uncompressed BIT STRING.
            publicKeyField.setTag(0xa1);
            publicKeyField.writeBits(publicPoint, 3);
            publicKeyField.finish();
            ecPrivateKey.append(publicKeyField);
        }

        DerWriter privateKeyInfo = new DerWriter();
        privateKeyInfo.startSequence();
        privateKeyInfo.writeInteger(0);
        privateKeyInfo.appendEncoded(alg.toByteArray());
        // Tag 4 is OCTET STRING.
        privateKeyInfo.writeValue(ecPrivateKey.toByteArray(), 4);

        der.appendEncoded(privateKeyInfo.toByteArray());
    }
}
