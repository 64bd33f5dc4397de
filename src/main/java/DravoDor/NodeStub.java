/*
 * Empty Node subclass that adds no state or behaviour.
 */
package DravoDor;

class NodeStub extends Node {
}
