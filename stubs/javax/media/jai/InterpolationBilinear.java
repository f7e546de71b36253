/*
 * Stand-in for JAI 1.1's bilinear interpolation (Sun), which no registry serves: the one
 * interpolation that JAI.create("rotate", ...) uses here.
 */
package javax.media.jai;

public class InterpolationBilinear {
}
