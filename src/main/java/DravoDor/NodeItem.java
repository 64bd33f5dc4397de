package DravoDor;

/**
 * An item of a TreeNode; it has no members.
 */
class NodeItem {
}
