package app.graphics;

import android.graphics.RectF;

import com.google.android.material.shape.CornerSize;
import com.google.android.material.shape.ShapePath;

public abstract class PathRenderer {

	/**
	 * Adds the path for the given size to the ShapePath.
	 */
	public abstract void buildPath(ShapePath shapePath, float angle, float interpolation, float radius);

	/**
	 * Resolves the size from the rectangle with the CornerSize and builds the path with it.
	 */
	public void buildPathInBounds(ShapePath shapePath, float angle, float interpolation, RectF bounds, CornerSize cornerSize) {
		// The rectangle matters only through CornerSize.getCornerSize, whose result is passed to
		// buildPath as the radius.
		buildPath(shapePath, angle, interpolation, cornerSize.getCornerSize(bounds));
	}
}
