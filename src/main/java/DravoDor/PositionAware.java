/*
 * Lets a caller ask an object for its current position.
 */
package DravoDor;

interface PositionAware {
    long getPosition();
}
