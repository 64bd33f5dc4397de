package DravoDor;

final class MatchState {
	final LzmaState state;
	final int[] reps;
	int distance;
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
	 * Only distance is reset; the other fields keep their values.
	 */
	void reset() {
		this.distance = 1073741824;
	}

	void setLiteral(int distance, int length, int literal) {
		this.distance = distance;
		this.length = length;
		this.literal = literal;
		this.isMatch = false;
	}

	void setMatch(int distance, int length, int match) {
		this.distance = distance;
		// Stored length is one more than given.
		this.length = length + 1;
		this.literal = match;
		this.isMatch = true;
		this.isRep = false;
	}

	void setRepMatch(int distance, int repIndex, int repLength, int length, int match) {
		this.distance = distance;
		// For example, repIndex 2 and length 3 give a stored length of 6.
		this.length = repIndex + length + 1;
		this.literal = match;
		this.isMatch = true;
		this.isRep = true;
		this.repIndex = repIndex;
		this.repLength = repLength;
	}
}
