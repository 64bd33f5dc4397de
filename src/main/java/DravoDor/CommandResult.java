package DravoDor;

/**
 * The result of a command: the rows it answers with.
 */
public interface CommandResult extends EngineResult {
}
