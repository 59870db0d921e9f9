/*
 * Maps a SidecarDisplayFeature to Boolean true when its bounding rect has any extent, for use as a
 * one-argument transformer.
 */
package unnamed;

import androidx.window.sidecar.SidecarDisplayFeature;

public final class NonEmptyRectFilter extends FunctionBase implements Transformer {
	public static final NonEmptyRectFilter
	INSTANCE =
	new NonEmptyRectFilter(1);

	public NonEmptyRectFilter(final int arity) {
		super(arity);
	}

	public final Boolean hasNonEmptyRect(final SidecarDisplayFeature feature) {
		// A rect of width 0 and height 10 gives true; only a rect of width 0 and height 0 gives
		// false.
		if (feature.getRect().width() != 0 ||
				feature.getRect().height() != 0) {

			return true;
		}

		return false;
	}

	@Override
	public final Object apply(final Object param) {
		// The cast throws ClassCastException for anything other than a SidecarDisplayFeature.
		return hasNonEmptyRect((SidecarDisplayFeature)
				param);
	}
}
