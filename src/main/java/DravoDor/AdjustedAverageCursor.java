/*
 * Computes a sum divided by one less than the record count, and stores it as the cursor's result.
 */
package DravoDor;

class AdjustedAverageCursor extends Cursor
{
	public AdjustedAverageCursor(double seed)
	{
		super(seed);
	}

	@Override
	protected void initialize()
	{
		// nothing needed
	}
	
	@Override
	protected Cursor copy() { 
		return new AdjustedAverageCursor((Double)getSeed()); 
	}

	public void update(int recordCount, boolean needSetup, boolean activeFilter)
	{
		if( needSetup )
			setup();
		
		if( activeFilter )
		{
			long sum = getSum();
			// Counts of 0 or 1 give 0.0 instead of dividing by zero or less; a sum of 10 over 5
			// records gives 2.5.
			double result = (recordCount <= 1 ? 0.0 : (double) sum/(recordCount - 1));
			setResult(Double.valueOf(result));			
		}
		
		complete();
	}
}
