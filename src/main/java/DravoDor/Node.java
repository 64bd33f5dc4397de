package DravoDor;

/**
 * Base of NodeStub; it has no members.
 */
class Node {
}
