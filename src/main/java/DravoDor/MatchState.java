/*
 * Records one priced candidate, either a literal or a match. A repeat match also keeps its repeat
 * index and length; each instance owns an LzmaState and four reps.
 */
package DravoDor;

final class MatchState {
	final LzmaState state;
	final int[] reps;
	int price;
	int length;
	int literal;
	boolean isMatch;
	boolean isRep;
	int repIndex;
	int repLength;

	MatchState() {
		this.state = new LzmaState();
		this.reps = new int[4];
	}

	/**
	 * Only price is reset; the other fields keep their values.
	 */
	void reset() {
		// Only the price is reset; the other fields keep their values.
		this.price = 1073741824;
	}

	void setLiteral(int price, int length, int literal) {
		this.price = price;
		this.length = length;
		this.literal = literal;
		this.isMatch = false;
	}

	void setMatch(int price, int length, int match) {
		this.price = price;
		// The stored length is one more than the argument.
		this.length = length + 1;
		this.literal = match;
		this.isMatch = true;
		this.isRep = false;
	}

	void setRepMatch(int price, int repIndex, int repLength, int length, int match) {
		this.price = price;
		// Example: repIndex 2 and length 3 store a length of 6.
		this.length = repIndex + length + 1;
		this.literal = match;
		this.isMatch = true;
		this.isRep = true;
		this.repIndex = repIndex;
		this.repLength = repLength;
	}
}
