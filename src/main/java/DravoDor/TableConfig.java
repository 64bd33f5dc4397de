/*
 * Config preset that applies fixed settings and an output format on construction.
 */
package DravoDor;

class TableConfig extends Config {
    public TableConfig() {
        super();
        configure(6, 1, false);
        this.outputFormat = 3;
    }
}
