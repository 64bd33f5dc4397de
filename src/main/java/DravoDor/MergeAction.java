/*
 * Names the three kinds of change a merge can carry: update, insert and delete.
 */
package DravoDor;

public enum MergeAction {
    MERGE_UPDATE, MERGE_INSERT, MERGE_DELETE;
}
