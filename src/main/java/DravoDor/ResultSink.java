/*
 * Declares callbacks a result producer uses to emit flag sets, integers, column definitions, rows
 * of string values and named byte ranges with an offset.
 */
package DravoDor;

public abstract interface ResultSink
{
  public abstract void writeFlags(int value, boolean[] flags);

  public abstract void writeInt(int value);

  public abstract void writeColumnDefinition(String name, int type, int length, String label, boolean[] flags);

  public abstract void writeRow(String[] values, boolean[] flags);

  public abstract void writeBytes(byte[] data, String name, long offset, int length);
}
