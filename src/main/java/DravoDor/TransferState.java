package DravoDor;

/**
 * A state holder of TransferManager; its callers only make it and reset it, so it holds nothing yet.
 */
class TransferState
{
	void reset()
	{
	}
}
