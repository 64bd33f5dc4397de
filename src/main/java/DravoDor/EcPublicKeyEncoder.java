package DravoDor;

class EcPublicKeyEncoder extends Asn1Decoder {

    EcKey key;

    public EcPublicKeyEncoder() {
        // 48 is the DER SEQUENCE tag.
        expectedTag = 48;
    }

    // PrivateKeyInfo: version, algorithm identifier, wrapped ECPrivateKey
    @Override
    public void encodeTo(DerWriter der) throws ErrorException {
        // The algorithm identifier holds the EC public key OID with the curve OID as its
        // parameter.
        DerWriter alg = new DerWriter();
        alg.startSequence();
        alg.writeOid("1.2.840.10045.2.1");
        alg.writeOid(key.getCurveOid());

        DerWriter pointBs = new DerWriter();
        pointBs.startSequence();
        // ECPrivateKey version 1; the private key is an OCTET STRING (tag 4), followed by an
        // optional [1] BIT STRING (tag 3) holding the public key.
        pointBs.writeInteger(1);
        pointBs.writeValue(key.privateKey, 4);
        if (key.hasPublicKey()) {
            byte[] fieldSizeBs = key.encodePublicKey(false);
            DerWriter fieldSizeW = new DerWriter();
            fieldSizeW.setTag(0xa1);
            fieldSizeW.writeBits(fieldSizeBs, 3);
            fieldSizeW.finish();
            pointBs.append(fieldSizeW);
        }

        DerWriter spki = new DerWriter();
        spki.startSequence();
        // Outer version 0; the inner structure is wrapped as an OCTET STRING.
        spki.writeInteger(0);
        spki.appendEncoded(alg.toByteArray());
        spki.writeValue(pointBs.toByteArray(), 4);

        der.appendEncoded(spki.toByteArray());
    }
}
