package DravoDor;

/**
 * A fine-grained resolver interface that resolves children attached to a certain object.
 */
interface ChildResolver {
  /**
   * Returns the resolver represented by the given name.
   * @param name the name of the child
   * @return the resolver of the child
   */
  ChildResolver getChild(String name) throws AuthException;

  /**
   * Returns the resolver represented by the method name
   * and the index of the parent.
   * @param name the name of the resolver
   * @param index the index of the parent of the resolver
   */
  MethodResolver getChildAt(String name, int index) throws AuthException;
}
