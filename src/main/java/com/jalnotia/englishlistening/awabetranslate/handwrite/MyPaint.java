package com.jalnotia.englishlistening.awabetranslate.handwrite;

import android.graphics.Paint;
import android.graphics.Path;

/**
 * One stroke drawn on the handwriting pad: its path and the paint it is drawn with.
 */
public class MyPaint {

    private Paint paint;
    private Path path;

    public Paint getPaint() {
        return paint;
    }

    public void setPaint(Paint paint) {
        this.paint = paint;
    }

    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }
}
