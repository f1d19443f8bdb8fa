package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * Stand-in for the Wear support library's CanvasWatchFaceService (com.google.android.support:wearable, not
 * served), with the members of its base WatchFaceService that watch faces call. The system reports the
 * properties, the ambient mode and, in ambient mode, the minute ticks; invalidate() draws the face once on the
 * engine's surface (nothing when no surface can be locked).
 */
public abstract class CanvasWatchFaceService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    public class Engine extends WallpaperService.Engine {

        private final Handler handler = new Handler(Looper.getMainLooper());
        private boolean ambient;
        private boolean drawRequested;
        private WatchFaceStyle style;

        public void setWatchFaceStyle(WatchFaceStyle style) {
            this.style = style;
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onTimeTick() {
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
            ambient = inAmbientMode;
        }

        public final boolean isInAmbientMode() {
            return ambient;
        }

        public void invalidate() {
            if (drawRequested) return;
            drawRequested = true;
            handler.post(this::draw);
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }

        private void draw() {
            drawRequested = false;
            SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = holder.lockCanvas();
            if (canvas == null) return;
            try {
                onDraw(canvas, holder.getSurfaceFrame());
            } finally {
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }
}
