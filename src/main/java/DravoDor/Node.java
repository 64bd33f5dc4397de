package DravoDor;

/**
 * Base of NodeStub. Its subclasses add no members and nothing calls any, so it carries none.
 */
class Node {
}
