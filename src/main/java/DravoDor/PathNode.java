/*
 * A generic tree node that holds a value and an Input and keeps its children as GroupContext
 * entries. execute first stores this node's path list in the Binding under its depth from the tree
 * root. It then runs executeLevel on PathNode children, recursively, before the node itself, and
 * finally enables the binding. visit likewise hands every child to the visitor before visiting
 * this node's value.
 */
package DravoDor;

import java.util.ArrayList;
import java.util.List;

/**
* Tree node holding a value and an input context; children are visited and executed depth-first.
* @param <P> Type of the node value
*/
public abstract class PathNode<P> extends ContextNode<P>
{

	private List<GroupContext<P>> children = new ArrayList<>();
   private Input context;
   private P value;

   protected PathNode(P value, Input context, GroupContext<P> parent)
   {
               super(parent);
               this.context = context;
               this.value = value;
   }

   private DataSource resolveRootPath()
   {
                return resolvePath(getContext());
   }

   P getValue()
   {
               return value;
   }

   public List<GroupContext<P>> getChildren()
   {
               return children;
   }

   public Input getContext()
   {
               return context;
   }

   /**
    * Counts ancestors, so a root is 0 and its child 1; this depth from the root keys setPaths,
    * while executeAtDepth counts from the node execute was called on.
    */
   protected int countDepth()
   {
               int depth = 0;
               GroupContext ancestor = this.getParent(); 
               while (ancestor != null)
               {
                               ancestor = ancestor.getParent();
                               depth++;
               }
               return depth;
   }

   protected void clearChildren()
   {
               // Any exception from clearList, including one from an override, is swallowed.
               try{this.clearList(children);}catch (Exception e){}
   }

   protected void clearList(List<GroupContext<P>> list)
   {
                list.clear();
   }

   @Override
   protected  <R>  void visit(Visitor<R,P> visitor) throws Exception
   {
               // Post-order: every child accepts the visitor before this node's own value is
               // visited.
               for (GroupContext<P> child: this.getChildren()) child.accept(visitor);
               visitor.accept(this, this.getValue());
   }

   public void execute(Binding binding) throws Exception
   {
               this.collectPaths(binding);
               
               // children run before their parent, deepest first
               this.executeAtDepth(0, binding);
               binding.setEnabled(true);
   }

   public void collectPaths(Binding binding) throws Exception
   {
               ArrayList<DataSource> paths;
               
               paths = this.buildPathList(binding, this.getContext());
               // Only this node's paths are stored; children are not collected here.
               binding.setPaths(this.countDepth(), paths);
   }

   private void executeAtDepth(int depth, Binding binding) throws Exception
   {
               for (GroupContext<P> child: this.getChildren())
               {
                           // Children that are not PathNode are skipped together with their
                           // subtrees.
                           if (child instanceof PathNode)
                           {
                                       ((PathNode)child).executeAtDepth(depth+1, binding);
                           }
               }
               this.executeLevel(depth, binding);
   }

   protected ArrayList<DataSource> buildPathList(Binding binding, Input source) throws Exception
   {
       // The list holds at most one entry, taken from this node's own context through
       // resolveRootPath; a null path leaves it empty.
       ArrayList<DataSource> paths = new ArrayList<DataSource>();
       
       DataSource path = this.resolveRootPath();
       if (path != null)
       {
           paths.add(path);
       }
       return paths;
   }

   protected DataSource resolvePath(Input source)
   {
               // Subclasses may override this to derive the source differently.
               return source.getSource();
   }

   protected abstract void executeLevel(int depth, Binding binding) throws Exception;
}
