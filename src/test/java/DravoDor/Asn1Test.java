package DravoDor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class Asn1Test {
    private static final String P256 = "1.2.840.10045.3.1.7";

    /** The elements inside a decoded definite-length element of der. */
    private static List<Asn1Decoder> children(Asn1Decoder parent, byte[] der, int contentStart) {
        List<Asn1Decoder> list = new ArrayList<Asn1Decoder>();
        for (int pos = contentStart; parent.hasMoreContent(der, pos); ) {
            Asn1Decoder child = new Asn1Decoder();
            child.setCheckTag(false);
            pos = child.decodeAt(der, pos);
            list.add(child);
        }
        return list;
    }

    @Test
    void decodesDerSequence() {
        DerWriter set = new DerWriter();
        set.setTag(0x31);
        set.writeInteger(7);
        set.writeValue(new byte[200], 4);
        DerWriter seq = new DerWriter();
        seq.startSequence();
        seq.writeInteger(-300);
        seq.writeOid("1.2.840.113549.1.1.11");
        seq.writeValue("hello".getBytes(), 12);
        seq.append(set);
        byte[] der = seq.toByteArray();

        Asn1Decoder outer = new Asn1Decoder();
        outer.setExpectedTag(0x30);
        outer.decodeRequired(der);
        List<Asn1Decoder> items = children(outer, der, outer.headerLength);
        assertEquals(4, items.size());
        assertEquals(-300, new BigInteger(items.get(0).contents).intValue());
        assertEquals(6, items.get(1).tag);
        assertEquals("2a864886f70d01010b", new BigInteger(1, items.get(1).contents).toString(16));
        assertEquals("hello", new String(items.get(2).contents));
        Asn1Decoder nested = items.get(3);
        assertEquals(0x31, nested.tag);
        byte[] setDer = nested.sliceContent(der);
        List<Asn1Decoder> inSet = children(nested, der, der.length - nested.contentLength);
        assertEquals(2, inSet.size());
        assertEquals(200, inSet.get(1).contentLength);
        assertEquals(3, inSet.get(1).headerLength);
        // Re-encoding gives the DER back.
        assertArrayEquals(der, outer.getEncodedBytes());
        nested.acceptTag();
        assertArrayEquals(setDer, nested.getEncodedBytes());
        assertEquals("CN", Asn1Decoder.lookupOidName("2.5.4.3"));
    }

    @Test
    void indefiniteLengths() {
        byte[] ber = {0x30, (byte) 0x80, 2, 1, 5, 0x31, (byte) 0x80, 0x0c, 2, 'h', 'i', 0, 0, 0, 0};
        Asn1Decoder base = new Asn1Decoder();
        base.setExpectedTag(0x30);
        assertEquals(702, assertThrows(Asn1Exception.class, () -> base.decodeAt(ber, 0)).getCode());

        DataReader r = new DataReader(ber);
        r.enter(0x30);
        assertEquals(5, r.readInt());
        assertTrue(r.hasNext());
        r.enter(0x31);
        assertEquals("hi", r.readString());
        assertFalse(r.hasNext());
        r.leave();
        assertFalse(r.hasNext());
        r.leave();
    }

    @Test
    void truncatedAndMalformedInput() {
        byte[] der = {0x30, 6, 2, 1, 5, 2, 1, 6};
        byte[] cut = Arrays.copyOf(der, 5);
        Asn1Decoder d = new Asn1Decoder();
        d.setExpectedTag(0x30);
        assertEquals(447, assertThrows(Asn1Exception.class, () -> d.decodeRequired(cut)).getCode());
        assertEquals(447, assertThrows(CodedException.class, () -> new DataReader(cut).enter(0x30)).getCode());
        // More bytes later: decoding resumes at the offset returned.
        Asn1Decoder inc = new Asn1Decoder();
        inc.setExpectedTag(0x30);
        int resume = inc.decodeAt(cut, 0);
        assertFalse(inc.complete);
        assertEquals(8, inc.decodeAt(der, resume));
        assertTrue(inc.complete);

        Asn1Decoder other = new Asn1Decoder();
        other.setExpectedTag(0x31);
        assertEquals(222, assertThrows(Asn1Exception.class, () -> other.decodeRequired(der)).getCode());
        assertEquals(305, assertThrows(Asn1Exception.class, () -> new Asn1Decoder().decodeAt(new byte[] {0x1f, 1, 0}, 0)).getCode());
        assertEquals(446, assertThrows(Asn1Exception.class, () -> new Asn1Decoder().decodeAt(new byte[] {0x30, (byte) 0x85, 1, 1, 1, 1, 1}, 0)).getCode());
    }

    @Test
    void zeroLengthElement() {
        byte[] der = {0x30, 2, 5, 0};
        Asn1Decoder nul = new Asn1Decoder();
        nul.decodeAt(der, 2);
        assertArrayEquals(new byte[] {5, 0}, nul.sliceContent(der));
        Asn1Decoder other = new Asn1Decoder();
        other.setExpectedTag(2);
        assertEquals(222, assertThrows(Asn1Exception.class, () -> other.decodeAt(der, 2)).getCode());
    }

    @Test
    void algorithmOids() {
        assertEquals("1.2.840.113549.3.7", AlgorithmOids.oidFor("3DESCBC"));
        assertEquals("3DES", AlgorithmOids.nameFor(AlgorithmOids.oidFor("3DESCBC")));
        assertEquals("DES", AlgorithmOids.nameFor(AlgorithmOids.oidFor("DESCBC")));
        assertEquals("AESGCM256", AlgorithmOids.nameFor(AlgorithmOids.oidFor("AESGCM256")));
        assertEquals("SHA256", AlgorithmOids.nameFor(AlgorithmOids.oidFor("SHA-256")));
        assertEquals("X", AlgorithmOids.oidFor("X"));
        assertEquals("1.2.3", AlgorithmOids.nameFor("1.2.3"));
    }

    @Test
    void ecKeyEncodingsReadByJdk() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = g.generateKeyPair();
        ECPublicKey pub = (ECPublicKey) pair.getPublic();
        ECPrivateKey priv = (ECPrivateKey) pair.getPrivate();
        EcKey key = new EcKey(P256, fixed(priv.getS()), fixed(pub.getW().getAffineX()), fixed(pub.getW().getAffineY()));

        EcPublicKeyInfo info = new EcPublicKeyInfo();
        info.curveName = P256;
        info.publicKey = key.encodePublicKey(false);
        KeyFactory ec = KeyFactory.getInstance("EC");
        assertEquals(pub, ec.generatePublic(new X509EncodedKeySpec(info.getEncodedBytes())));

        EcPrivateKeyInfo encoder = new EcPrivateKeyInfo();
        encoder.key = key;
        ECPrivateKey back = (ECPrivateKey) ec.generatePrivate(new PKCS8EncodedKeySpec(encoder.getEncodedBytes()));
        assertEquals(priv.getS(), back.getS());
    }

    @Test
    void tokenInfoFromDer() {
        DerWriter index = new DerWriter();
        index.setTag(0xa0);
        index.writeInteger(3);
        DerWriter rec = new DerWriter();
        rec.startSequence();
        rec.writeValue("token".getBytes(), 12);
        rec.append(index);
        TokenInfo t = new TokenInfo();
        t.readFrom(new DataReader(rec.toByteArray()), 0x30);
        assertEquals("token", t.text);
        assertEquals(3, t.index);

        DerWriter bare = new DerWriter();
        bare.startSequence();
        bare.writeValue("name".getBytes(), 12);
        TokenInfo u = new TokenInfo();
        u.readFrom(new DataReader(bare.toByteArray()), 0x30);
        assertEquals("name", u.text);
        assertEquals(-1, u.index);
    }

    private static byte[] fixed(BigInteger v) {
        byte[] b = v.toByteArray();
        byte[] r = new byte[32];
        int n = Math.min(32, b.length);
        System.arraycopy(b, b.length - n, r, 32 - n, n);
        return r;
    }
}
