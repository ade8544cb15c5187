package app.graphics;

import android.graphics.RectF;

public abstract class PathRenderer {

	/**
	 * Adds the path for the given size to the PathBuilder.
	 */
	public abstract void buildPath(PathBuilder paramPathBuilder, float paramFloat1, float paramFloat2, float radius);

	/**
	 * Resolves the size from the rectangle with the RectTransform and builds the path with it.
	 */
	public void buildPathInBounds(PathBuilder paramPathBuilder, float paramFloat1, float paramFloat2, RectF paramRectF, RectTransform paramRectTransform) {
		// The rectangle matters only through RectTransform.getSize, whose result is passed to
		// buildPath as the radius.
		buildPath(paramPathBuilder, paramFloat1, paramFloat2, paramRectTransform.getSize(paramRectF));
	}
}
