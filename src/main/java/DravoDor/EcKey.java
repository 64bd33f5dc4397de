package DravoDor;

/**
 * An EC key: the curve's OID, the private value (big-endian, the curve's size) and, when known,
 * the public point's coordinates (each the curve's size).
 */
class EcKey {
    String curveOid;
    byte[] privateKey;
    byte[] x;
    byte[] y;

    EcKey(String curveOid, byte[] privateKey, byte[] x, byte[] y) {
        this.curveOid = curveOid;
        this.privateKey = privateKey;
        this.x = x;
        this.y = y;
    }

    public String getCurveOid() {
        return this.curveOid;
    }

    public boolean hasPublicKey() {
        return this.x != null && this.y != null;
    }

    /** The public point as SEC 1 encodes it: 04 x y, or compressed 02 or 03 (y odd) and x. */
    public byte[] encodePublicKey(boolean compressed) {
        byte[] p = new byte[1 + this.x.length + (compressed ? 0 : this.y.length)];
        p[0] = (byte) (compressed ? 2 + (this.y[this.y.length - 1] & 1) : 4);
        System.arraycopy(this.x, 0, p, 1, this.x.length);
        if (!compressed) {
            System.arraycopy(this.y, 0, p, 1 + this.x.length, this.y.length);
        }
        return p;
    }
}
