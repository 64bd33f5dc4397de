package DravoDor;

/**
 * Settings that configure sets in one call, plus an output format; TableConfig is a preset of
 * them. No reader of the values is in the code, so they are only kept.
 */
class Config {
    protected int outputFormat;
    private int first;
    private int second;
    private boolean flag;

    public Config() {
    }

    public void configure(int first, int second, boolean flag) {
        this.first = first;
        this.second = second;
        this.flag = flag;
    }
}
