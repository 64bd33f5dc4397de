/*
 * Callback contract for the ListenerEngine's events. Each boolean array parameter lets the
 * listener hand a value back to the engine through its elements, because Java has no
 * out-parameters.
 */
package DravoDor;

/**
 * The events of the ListenerEngine, which ForwardingListener receives.
 */
public interface EngineListener {
  void onState(int state);

  void onError(int code, String text);

  void onProgress(int error, int length, boolean[] continueProcessing);

  void onHeader(String name, String value);

  void onEntry(int id, String name, String value);

  void onPage(int resultSet, long page, long action, int count);

  void onRow(byte[] name, String value, String value64, String collist, boolean[] continueProcessing);

  void onInfo(String infoString);

  void onErrorCode(int errCode);

  void onColumns(int resultSet, long colCnt, int rowcnt, byte[] colNames);
}
