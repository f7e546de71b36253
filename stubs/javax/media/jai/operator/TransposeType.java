/*
 * Stand-in for JAI 1.1's TransposeType (Sun), which no registry serves: one of the flips of
 * TransposeDescriptor.
 */
package javax.media.jai.operator;

public final class TransposeType {

	TransposeType() {
	}

}
