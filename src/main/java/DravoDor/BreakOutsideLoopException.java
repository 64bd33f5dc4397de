/*
 * Script error raised when rsb:break appears outside an enum or call.
 */
package DravoDor;

public class BreakOutsideLoopException extends ScriptError {
	public BreakOutsideLoopException(ScriptNode node) {
		super("rsb:break", "rsb:break can only be used within a enum or call", node);
	}
}
