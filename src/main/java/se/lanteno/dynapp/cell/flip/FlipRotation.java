package se.lanteno.dynapp.cell.flip;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Rotates a view in 3D from one angle to another around its centre, scaling it down or up on the
 * way so the flip keeps within the view's bounds. Orientation 0 rotates around the horizontal
 * axis (a vertical flip), 1 around the vertical axis (a horizontal flip).
 */
public class FlipRotation extends Animation {

    public enum ScaleType {
        SCALE_DOWN, SCALE_UP;

        /**
         * The scale at the given time: SCALE_DOWN goes from 1 to depth, SCALE_UP from depth to 1.
         */
        float getScale(float depth, float interpolatedTime) {
            if (this == SCALE_UP) {
                return depth + (1 - depth) * interpolatedTime;
            }
            return 1 - (1 - depth) * interpolatedTime;
        }
    }

    private final float fromDegrees;
    private final float toDegrees;
    private final float centerX;
    private final float centerY;
    private final float depth;
    private final ScaleType scaleType;
    private int orientation = 1;
    private Camera camera;

    public FlipRotation(float fromDegrees, float toDegrees, float centerX, float centerY, float depth, ScaleType scaleType) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
        this.depth = depth <= 0 || depth > 1 ? 1 : depth;
        this.scaleType = scaleType;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
        Matrix matrix = t.getMatrix();

        camera.save();
        if (orientation == 0) {
            camera.rotateX(degrees);
        } else {
            camera.rotateY(degrees);
        }
        camera.getMatrix(matrix);
        camera.restore();

        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);

        float scale = scaleType.getScale(depth, interpolatedTime);
        matrix.preScale(scale, scale, centerX, centerY);
    }
}
