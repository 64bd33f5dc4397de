/*
 * Declares three fill levels: Empty, Partial and Full.
 */
package DravoDor;

enum FillState {
	Empty,

	Partial,

	Full
}
