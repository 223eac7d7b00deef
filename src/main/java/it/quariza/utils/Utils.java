/*
 * Static helpers grouped by topic: the rectangle where an ImageView actually draws its image, the
 * display size in pixels, and whether the app is debuggable.
 */
package it.quariza.utils;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.widget.ImageView;

import it.quariza.QuariZaApplication;

public class Utils {

    public static class ImageViewUtils {
        /** The rectangle the image is drawn in, in the view's coordinates; null without an image. */
        public static Rect getImageFrame(ImageView view) {
            Drawable d = view.getDrawable();
            // Drawables without a size, such as color drawables, report -1 and also give null.
            if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
                return null;
            }
            RectF frame = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            // The image matrix applies the scaling and translation of the scaleType. For example,
            // a 100x50 drawable at scale 2 with translation 0,20 maps to 0,20 to 200,120.
            view.getImageMatrix().mapRect(frame);
            // The matrix works inside the padding, so the padding offset moves the rectangle into
            // the view's own coordinates.
            frame.offset(view.getPaddingLeft(), view.getPaddingTop());
            Rect result = new Rect();
            // Each edge is rounded to the nearest whole pixel.
            frame.round(result);
            return result;
        }
    }

    public static class Media {
        /** The display's width and height in pixels. */
        public static Pair<Integer, Integer> getDisplaySizes(Activity activity) {
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            return new Pair<Integer, Integer>(dm.widthPixels, dm.heightPixels);
        }
    }

    public static class App {
        public static boolean isInDebug() {
            // The flag comes from the manifest's debuggable attribute, which debug builds set.
            return (QuariZaApplication.getQuariZaApplication().getApplicationInfo().flags
                    & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
    }
}
