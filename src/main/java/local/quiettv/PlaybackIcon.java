/*
 * Draws one playback button glyph as a Drawable. The canvas is moved to the bounds and scaled, so
 * each shape is laid out in 0–100 units. Shape 1 is a right-pointing triangle and shape 2 is two
 * rounded bars. Shape 0 is a bar with a left-pointing triangle, and every other value draws the
 * mirrored "next" glyph.
 */
package local.quiettv;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** Music card button glyph: 0 previous, 1 play, 2 pause, 3 next, drawn on a 100-unit grid scaled to its bounds. */
public final class PlaybackIcon extends Drawable {
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int shape;

    /**
     * The fill is a fixed near-white color; only alpha and the color filter can change it later.
     */
    public PlaybackIcon(int shape) { this.shape = shape; p.setColor(0xFFF1F2F4); p.setStyle(Paint.Style.FILL); }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.save();
        canvas.translate(bounds.left, bounds.top);
        // Example: with 48×48 bounds the scale is 0.48, so the play tip (82, 50) lands at (39.36,
        // 24). Non-square bounds stretch the glyph.
        canvas.scale(bounds.width() / 100f, bounds.height() / 100f);
        Path path = new Path();
        if (shape == 1) {
            // The play path is a closed triangle; drawPath below fills it.
            path.moveTo(30, 18); path.lineTo(82, 50); path.lineTo(30, 82); path.close();
        } else if (shape == 2) {
            // For pause the path stays empty, so the drawPath call below draws nothing.
            canvas.drawRoundRect(24, 18, 42, 82, 5, 5, p);
            canvas.drawRoundRect(58, 18, 76, 82, 5, 5, p);
        } else if (shape == 0) {
            canvas.drawRoundRect(14, 24, 24, 76, 4, 4, p);
            path.moveTo(86, 24); path.lineTo(86, 76); path.lineTo(26, 50); path.close();
        } else {
            canvas.drawRoundRect(76, 24, 86, 76, 4, 4, p);
            path.moveTo(14, 24); path.lineTo(14, 76); path.lineTo(74, 50); path.close();
        }
        canvas.drawPath(path, p);
        // Undoing the translate and scale keeps later drawing on the same canvas unaffected.
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        p.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        p.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Anti-aliased edges and settable alpha leave pixels partly transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
