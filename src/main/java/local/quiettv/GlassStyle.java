/*
 * Builds the app's drawables in code: a rounded gradient card for panels, a black star-field
 * background, and icons for app tiles. Tile icons first try a packaged drawable resource looked up
 * by a name derived from the title. When no such resource exists or it fails to load, a vector
 * icon is drawn on the canvas instead. The Note and Badge icons draw in a fixed 100 by 100 unit
 * space scaled to their bounds, so they stretch to any size and aspect.
 */
package local.quiettv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import java.util.Random;

public final class GlassStyle {

    /**
     * Returns a new drawable on each call, so callers may change it without affecting others. The
     * radius is in pixels, and the dark theme gets an opaque two-pixel border instead of a
     * translucent one-pixel one.
     */
    public static GradientDrawable card(float radius, boolean darkTheme) {
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                darkTheme ? new int[]{0xF243484D, 0xEF171A1D}
                        : new int[]{0xD9303438, 0xE3090B0D});
        gradient.setCornerRadius(radius);
        gradient.setStroke(darkTheme ? 2 : 1, darkTheme ? 0xFFE1E5E9 : 0x709DA3A9);
        return gradient;
    }

    public static Drawable background() {
        return new Stars();
    }

    public static Drawable note() {
        return new Note();
    }

    /**
     * Picks the drawn fallback: one title maps to the Note icon, and every other title, including
     * unknown ones, becomes a Badge. The title must not be null, because equals is called on it.
     */
    public static Drawable app(String title) {
        return title.equals("Apple Music") ? new Note() : new Badge(title);
    }

    /**
     * Only the titles listed here get a resource lookup. The name is built as brand_ plus the
     * asset key, so a matching drawable must exist under that exact name in the app's own package.
     */
    public static Drawable app(Context context, String title) {
        String asset;
        if (title.equals("YouTube")) asset = "youtube";
        else if (title.equals("Kick")) asset = "kick";
        else if (title.equals("Brave")) asset = "brave";
        else if (title.equals("PS3")) asset = "playstation";
        else if (title.equals("Apple Music")) asset = "applemusic";
        else asset = null;
        if (asset != null) {
            // getIdentifier returns 0 when no such resource exists, which skips straight to the
            // drawn fallback.
            int resourceId = context.getResources()
                    .getIdentifier("brand_" + asset, "drawable", context.getPackageName());
            if (resourceId != 0) {
                // A resource that exists but fails to load throws a RuntimeException, which also
                // falls through to the drawn icon rather than failing the caller.
                try {
                    return context.getDrawable(resourceId);
                } catch (RuntimeException ignored) {
                }
            }
        }
        return app(title);
    }

    /**
     * Star field painted over opaque black. The fixed seed gives the same layout on every
     * instance, and positions are stored as fractions, so the same stars stretch to fit any
     * bounds.
     */
    private static final class Stars extends Drawable {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // Four values per star: x, y, size and brightness.
        private final float[] stars = new float[1200];

        Stars() {
            Random random = new Random(7193);
            // The 1200 values give 300 stars, each value uniform in [0,1).
            for (int i = 0; i < stars.length; i++) stars[i] = random.nextFloat();
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            canvas.drawColor(0xFF000000);
            for (int i = 0; i < stars.length; i += 4) {
                float x = bounds.left + stars[i] * bounds.width();
                float y = bounds.top + stars[i + 1] * bounds.height();
                // Radius spans 0.35 to just under 1.45 pixels and alpha spans 24 to 133. For
                // example, a brightness of 0.5 gives an alpha of 24 + 55 = 79.
                float radius = 0.35f + stars[i + 2] * 1.10f;
                p.setColor(Color.argb(24 + (int) (stars[i + 3] * 110f), 220, 228, 237));
                canvas.drawCircle(x, y, radius, p);
                // Only the brightest stars, roughly 1.3 percent or about four of 300, get a
                // 9-pixel radial glow. The shader is cleared afterwards so the next plain dot is
                // not drawn with it.
                if (stars[i + 3] > 0.987f) {
                    p.setShader(new RadialGradient(x, y, 9f, 0x66C7D7E7, Color.TRANSPARENT,
                            Shader.TileMode.CLAMP));
                    canvas.drawCircle(x, y, 9f, p);
                    p.setShader(null);
                }
            }
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            // Opaque holds because draw fills the whole canvas with opaque black first.
            return PixelFormat.OPAQUE;
        }
    }

    private static final class Note extends Drawable {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // The save here and the restore at the end keep the translate and scale from leaking
            // into the caller's canvas.
            canvas.save();
            // Maps a 100 by 100 design space onto the bounds. For 200 by 150 bounds, sx is 2 and
            // sy is 1.5, so the icon stretches rather than keeping its aspect.
            float sx = bounds.width() / 100f, sy = bounds.height() / 100f;
            canvas.translate(bounds.left, bounds.top);
            canvas.scale(sx, sy);
            p.setShader(new LinearGradient(0, 0, 100, 100, 0xFFFF5E83, 0xFFED164B,
                    Shader.TileMode.CLAMP));
            canvas.drawRoundRect(0, 0, 100, 100, 22, 22, p);
            // The shader must be cleared before the white glyph, or the path and ovals would be
            // filled with the gradient.
            p.setShader(null); p.setColor(0xFFFFFFFF); p.setStyle(Paint.Style.FILL);
            // The glyph is one closed eight-point path plus two ovals, all in the same 100-unit
            // coordinates.
            Path path = new Path();
            path.moveTo(42, 30); path.lineTo(77, 22); path.lineTo(77, 67);
            path.lineTo(70, 67); path.lineTo(70, 38); path.lineTo(48, 43);
            path.lineTo(48, 75); path.lineTo(41, 75); path.close();
            canvas.drawPath(path, p);
            canvas.drawOval(25, 68, 48, 84, p);
            canvas.drawOval(54, 60, 77, 76, p);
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
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Fallback tile icon: a tinted gradient square with a faint outline and a title-specific
     * glyph, or a single letter for titles that have no glyph.
     */
    private static final class Badge extends Drawable {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final String name;

        Badge(String name) { this.name = name; }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            canvas.save();
            float sx = bounds.width() / 100f, sy = bounds.height() / 100f;
            canvas.translate(bounds.left, bounds.top);
            canvas.scale(sx, sy);
            // Unknown titles get the neutral default colour; the gradient fades from it to
            // near-black toward the lower right.
            int brand;
            if (name.equals("YouTube")) brand = 0xFFF52B45;
            else if (name.equals("Kick")) brand = 0xFF253328;
            else if (name.equals("Brave")) brand = 0xFFD4512B;
            else if (name.equals("Rezka AG")) brand = 0xFF204869;
            else brand = 0xFF24282D;
            p.setShader(new LinearGradient(0, 0, 90, 100, brand, 0xFF121518, Shader.TileMode.CLAMP));
            p.setStyle(Paint.Style.FILL);
            // Inset by 2 units so the 1.5-unit outline drawn next stays inside the bounds.
            canvas.drawRoundRect(2, 2, 98, 98, 23, 23, p);
            p.setShader(null); p.setColor(0x45FFFFFF); p.setStrokeWidth(1.5f);
            p.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(2, 2, 98, 98, 23, 23, p);
            // The paint is reused between draws, so colour and style are reset here before each
            // glyph branch.
            p.setColor(name.equals("Kick") ? 0xFF70ED50 : 0xFFFFFFFF);
            p.setStyle(Paint.Style.FILL);
            if (name.equals("YouTube")) {
                Path path = new Path();
                path.moveTo(39, 29); path.lineTo(73, 50); path.lineTo(39, 72); path.close();
                canvas.drawPath(path, p);
            } else if (name.equals("HDMI")) {
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(5);
                canvas.drawRoundRect(19, 24, 81, 67, 5, 5, p);
                canvas.drawLine(50, 67, 50, 79, p);
                canvas.drawLine(36, 80, 64, 80, p);
            } else if (name.equals("PS3")) {
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(5);
                canvas.drawRoundRect(16, 32, 84, 70, 16, 16, p);
                canvas.drawLine(29, 43, 29, 59, p);
                canvas.drawLine(21, 51, 37, 51, p);
                p.setStyle(Paint.Style.FILL);
                canvas.drawCircle(65, 45, 3, p);
                canvas.drawCircle(73, 54, 3, p);
            } else if (name.equals("Brave")) {
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(5);
                Path s = new Path();
                s.moveTo(50, 20); s.lineTo(76, 30); s.lineTo(71, 59);
                s.quadTo(62, 73, 50, 81); s.quadTo(36, 72, 29, 59); s.lineTo(24, 30); s.close();
                canvas.drawPath(s, p);
                canvas.drawLine(40, 44, 50, 54, p);
                canvas.drawLine(50, 54, 63, 38, p);
            } else if (name.equals("Health")) {
                p.setColor(0xFFE6DDE6);
                Path h = new Path();
                h.moveTo(50, 76); h.cubicTo(4, 44, 24, 18, 50, 36); h.cubicTo(76, 18, 96, 44, 50, 76);
                canvas.drawPath(h, p);
            } else {
                // Reached for every title without a drawn glyph: one title shows K, and all
                // others, including unknown ones, show R.
                p.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                p.setTextSize(65); p.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(name.equals("Kick") ? "K" : "R", 50, 73, p);
            }
            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
