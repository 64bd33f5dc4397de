/*
 * Rebuilds only the parts of an expression tree that a rule changes, and separately rebuilds a
 * chain of joined sources with one join swapped. rewrite checks the rule first, and a matched node
 * is not descended into. Otherwise it rewrites, recursively, each non-static field up the class
 * hierarchy that holds a node or a list. A changed child leads to one clone of the node, which
 * takes the new value. Unchanged subtrees keep their identity, and the input tree is left as it
 * was.
 */
package DravoDor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

/**
 * Rewrites expression trees by a rule, and replaces a join in a chain of sources. A node the rule
 * matches is replaced by the rule's result; in any other node the parts that change are replaced in
 * the node (its clone), which is returned.
 */
public final class Rewriter {
    private Rewriter() {
    }

    public static AbstractCommandBase rewrite(AbstractCommandBase node, AbstractCommandBase parent, RewriteRule rule) {
        if (node == null) {
            return null;
        }
        if (rule.matches(node, parent)) {
            return rule.rewrite(node, parent);
        }
        AbstractCommandBase copy = null;
        try {
            for (Class<?> c = node.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers())) {
                        continue;
                    }
                    f.setAccessible(true);
                    Object value = f.get(node);
                    Object changed = value;
                    // Change is detected by identity: a rule must return the same instance to mean
                    // no change, or a clone is made.
                    if (value instanceof AbstractCommandBase) {
                        changed = rewrite((AbstractCommandBase) value, node, rule);
                    } else if (value instanceof List && !(value instanceof ValueBase)) {
                        changed = rewriteList((List) value, node, rule);
                    }
                    if (changed != value) {
                        if (copy == null) {
                            // A node is cloned at most once, on its first changed field; later
                            // changed fields are set on the same copy.
                            copy = (AbstractCommandBase) node.clone();
                        }
                        f.set(copy, changed);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return copy == null ? node : copy;
    }

    private static List rewriteList(List list, AbstractCommandBase parent, RewriteRule rule) {
        List copy = null;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) instanceof AbstractCommandBase) {
                AbstractCommandBase item = (AbstractCommandBase) list.get(i);
                AbstractCommandBase changed = rewrite(item, parent, rule);
                if (changed != item) {
                    if (copy == null) {
                        // The new list is an ExpressionList filled with every item, then the
                        // changed slots are overwritten, so positions are kept.
                        copy = new ExpressionList();
                        copy.addAll(list);
                    }
                    copy.set(i, changed);
                }
            }
        }
        return copy == null ? list : copy;
    }

    /** The chain from root with the join old replaced by replacement. */
    public static DataSource replace(DataSource root, JoinSpec old, JoinSpec replacement) {
        if (root == null || root.getJoin() == null) {
            return root;
        }
        // Compared by identity. Otherwise the join is rebuilt around the source beneath it,
        // recursing down the chain until old is found or a source without a join ends it.
        JoinSpec join = root.getJoin() == old ? replacement
                : new JoinSpec(root.getJoin().getType(), replace(root.getJoin().getSource(), old, replacement),
                        root.getJoin().getCondition(), root.getJoin().getColumns(), root.getJoin().getFlags());
        return DataSource.builder(root.getCatalog(), root.getSchema(), root.getTableName()).withAlias(root.getAlias())
                .withJoins(join).withFrom(root.getSelect()).withColumnRef(root.getSubquery()).build();
    }
}
