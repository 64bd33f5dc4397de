package DravoDor;

/**
 * A range of legal sizes in bits: from min to max in steps of step (step 0: min only).
 */
public class SizeRange {
    int min;
    int max;
    int step;

    public SizeRange(int min, int max, int step) {
        this.min = min;
        this.max = max;
        this.step = step;
    }

    /** Whether one of the ranges allows bits. */
    static boolean allows(SizeRange[] ranges, int bits) {
        for (SizeRange p : ranges) {
            if (bits >= p.min && bits <= p.max && (p.step == 0 ? bits == p.min : (bits - p.min) % p.step == 0)) {
                return true;
            }
        }
        return false;
    }
}
