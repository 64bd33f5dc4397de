package DravoDor;

/**
 * A row a cursor table gives: a value made of cells, added one by one.
 */
public interface RowSet extends Cell {
    boolean add(Cell cell);
}
