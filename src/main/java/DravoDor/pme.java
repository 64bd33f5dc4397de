package DravoDor;

/**
 * The delegate a ForwardingListener hands the engine's events to: the events of ora, with the
 * info event as a(String) and the error-code event as b(int).
 */
public interface pme {
  void a(int state);

  void a(int code, String text);

  void a(int error, int length, boolean[] continueProcessing);

  void a(String name, String value);

  void a(int id, String name, String value);

  void a(int resultSet, long page, long action, int count);

  void a(byte[] name, String value, String value64, String collist, boolean[] continueProcessing);

  void a(String infoString);

  void b(int errCode);

  void a(int resultSet, long colCnt, int rowcnt, byte[] colNames);
}
