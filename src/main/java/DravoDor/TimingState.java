/*
 * Holds a dirty flag, four long timing markers and three Statistics objects; the constructor calls
 * reset, which clears the flag, sets the markers to -1 and resets each Statistics.
 */
package DravoDor;

public class TimingState implements Cloneable
{
	private boolean dirty;
	private long lastValue;
	private long lastStamp;
	private long startTime;
	
	private Statistics firstStats = new Statistics();
	private Statistics secondStats = new Statistics();
	private Statistics thirdStats = new Statistics();
	
	private long lastMark;
	
	public TimingState()
	{
		this.reset();
	}
	
	public void reset()
	{
		this.dirty = false;
		this.lastMark = -1L;
		this.lastStamp = -1L;
		this.lastValue = -1L;
		this.startTime = -1L;
		this.firstStats.reset();
		this.secondStats.reset();
		this.thirdStats.reset();
	}
	
  @Override
  public Object clone() throws CloneNotSupportedException 
  {
  	// Object.clone makes a shallow copy, so a clone shares the three Statistics objects with the
  	// original.
  	return super.clone();    
  }
}
