package DravoDor;

/**
 * The paths of an XMLTABLE read by name: columnnamepath, columnvaluepath and rowspath.
 */
public interface ColumnPaths {
    String getPath(String name);
}
