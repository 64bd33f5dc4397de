package DravoDor;

/**
 * The settings of a TreeNode. Nothing reads one yet: it has no members.
 */
class NodeSettings {
}
