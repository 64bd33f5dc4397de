/*
 * Callbacks for interactive sign-in prompts, host-key checks answered through the accept array,
 * and errors.
 */
package DravoDor;

public interface InteractiveAuthListener {
  void onPrompt(String authType, String name, String instructions, String username, String prompt, String echo,
                String url, boolean persistent);

  void onHostKeyCheck(byte[] key, String host, String algorithm, String fingerprint, boolean[] accept);

  void onError(int code, String sqlState, String message);
}
