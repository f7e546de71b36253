/*
 * Stand-in for JAI 1.1's TransposeDescriptor (Sun), which no registry serves: its two flips.
 */
package javax.media.jai.operator;

public class TransposeDescriptor {

	/**
	 * Two flips only; JAI also has diagonal flips and rotations.
	 */
	public static final TransposeType FLIP_VERTICAL = new TransposeType();

	public static final TransposeType FLIP_HORIZONTAL = new TransposeType();

}
