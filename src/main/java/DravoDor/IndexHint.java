package DravoDor;

/**
 * The index a statement asks a source to be read by.
 */
public class IndexHint {
}
