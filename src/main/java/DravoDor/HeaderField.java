package DravoDor;

/**
 * One "Name: value" line of a MIME or HTTP header block.
 */
class HeaderField {
  private final String name;
  private String value;

  HeaderField(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
