/*
 * Extension subtype adding no members of its own.
 */
package DravoDor;

public interface QueryExtension extends Extension {
}
