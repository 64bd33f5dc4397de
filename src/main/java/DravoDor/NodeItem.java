package DravoDor;

/**
 * An item of a TreeNode. Nothing reads one yet: it has no members.
 */
class NodeItem {
}
