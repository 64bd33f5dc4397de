package DravoDor;

/**
 * Collects the rows read into it.
 */
public class ResultCollector {
    private final RowResult result = new RowResult();

    public void add(PropertyBag row) {
        this.result.getRows().add(row);
    }

    public RowResult getResult() {
        return this.result;
    }
}
