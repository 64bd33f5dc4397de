/*
 * Progress callbacks: codes with text, messages of up to four strings or extra arguments, counts,
 * a name, and a start/offset/length range with a boolean array.
 */
package DravoDor;

public interface ProgressHandler {
  void notifyCode(int code, String text);
  
  void notifyWithArgs(String first, String second, String third, String[] args);
  
  void notifyMessage(String first, String second, String third);
  
  void notifyDetailed(String first, String second, String third, String fourth);
  
  void notifyCount(String first, String second, int count);
  
  void notifyName(String name);
  
  void notifyRange(long start, int offset, int length, boolean[] flags);
}
