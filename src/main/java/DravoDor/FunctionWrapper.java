/*
 * Passes a function definition to FunctionHandler and adds nothing of its own.
 */
package DravoDor;

public class  FunctionWrapper extends FunctionHandler {
    public FunctionWrapper(FunctionDefinition function) {
        super(function);
    }
}
