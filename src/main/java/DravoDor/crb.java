package DravoDor;

import java.util.ArrayList;

/**
 * The list of metadata rows that a row filter (ysb) is given and gives back.
 */
public class crb<T> extends ArrayList<T> {
}
