/*
 * Source of a value together with a flag telling whether it is ready.
 */
package DravoDor;

interface ValueProvider {
    boolean isReady();

    Object getValue();
}
