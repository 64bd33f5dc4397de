package DravoDor;

/**
 * A range of legal sizes in bits: from min to max in steps of step (step 0: min only).
 */
public class CipherParams {
    int min;
    int max;
    int step;

    public CipherParams(int min, int max, int step) {
        this.min = min;
        this.max = max;
        this.step = step;
    }

    /** Whether one of the ranges allows bits. */
    static boolean allows(CipherParams[] ranges, int bits) {
        for (CipherParams p : ranges) {
            if (bits >= p.min && bits <= p.max && (p.step == 0 ? bits == p.min : (bits - p.min) % p.step == 0)) {
                return true;
            }
        }
        return false;
    }
}
