package DravoDor;

/**
 * The events of the engine oq, which ForwardingListener receives.
 */
public interface ora {
  void g(int state);

  void a(int code, String text);

  void a(int error, int length, boolean[] continueProcessing);

  void a(String name, String value);

  void a(int id, String name, String value);

  void a(int resultSet, long page, long action, int count);

  void a(byte[] name, String value, String value64, String collist, boolean[] continueProcessing);

  void b_(String infoString);

  void h(int errCode);

  void a(int resultSet, long colCnt, int rowcnt, byte[] colNames);
}
