package DravoDor;

/**
 * The settings of a TreeNode; it has no members.
 */
class NodeSettings {
}
