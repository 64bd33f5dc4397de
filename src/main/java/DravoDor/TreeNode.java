package DravoDor;

import java.util.Vector;

// Holds the node's own settings and its child items.
class TreeNode
{
	public NodeSettings settings;
	public Vector<NodeItem> items;
    /**
     * Starts with empty settings and no items, so neither field is null.
     */
    TreeNode()
    {
        settings = new NodeSettings();
        items = new Vector<NodeItem>();
    }
}
