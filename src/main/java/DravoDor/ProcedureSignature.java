/*
 * Collects a procedure's parameter columns in array order and gives them back by index or as a
 * whole list.
 */
package DravoDor;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameters a procedure takes, in order.
 */
public class ProcedureSignature {
    private final List<ProcedureColumn> parameters = new ArrayList<ProcedureColumn>();

    public ProcedureSignature(ProcedureColumn[] columns) {
        // A null array gives an empty signature with a count of 0.
        if (columns != null) {
            for (ProcedureColumn c : columns) {
                this.parameters.add(c);
            }
        }
    }

    /**
     * The live list, so a caller's changes alter this signature.
     */
    public List<ProcedureColumn> getParameters() {
        return this.parameters;
    }

    public int getParameterCount() {
        return this.parameters.size();
    }

    /**
     * The index starts at 0, and one out of range throws IndexOutOfBoundsException from the list.
     */
    public ProcedureColumn getParameter(int index) {
        return this.parameters.get(index);
    }
}
