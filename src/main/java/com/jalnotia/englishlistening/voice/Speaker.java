package com.jalnotia.englishlistening.voice;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

/**
 * Drives the microphone button (the fr_speaker container): a round background in the default
 * colour, raised while listening, darker while voicing and growing with the input level.
 */
public class Speaker {
    private final View container;
    private final GradientDrawable background = new GradientDrawable();
    /**
     * How far moveUp raises the container: 24dp.
     */
    private final float moveDistance;
    private int colorDefault = 0xfff44336;
    private boolean isVoicing = false;

    public Speaker(Activity activity, View container) {
        this.container = container;
        this.moveDistance = 24 * activity.getResources().getDisplayMetrics().density;
        background.setShape(GradientDrawable.OVAL);
        background.setColor(colorDefault);
    }

    /**
     * Puts the round background on the container and fades it in.
     */
    public void show() {
        container.setBackground(background);
        container.setAlpha(0f);
        container.setVisibility(View.VISIBLE);
        container.animate().alpha(1f).setDuration(300).start();
    }

    public void moveUp(int duration) {
        container.animate().translationY(-moveDistance).setDuration(duration).start();
    }

    public void moveDown(int duration) {
        container.animate().translationY(0f).setDuration(duration).start();
    }

    /**
     * level is the smoothed input level in dB (about -2.5 to 10). Levels from 0 to 10 grow the
     * container from its own size up to 1.5 times.
     */
    public void update(double level) {
        float scale = 1f + (float) Math.max(0, Math.min(level, 10)) / 20f;
        container.setScaleX(scale);
        container.setScaleY(scale);
    }

    /**
     * Ends voicing: default colour and size again. Position is left to moveDown.
     */
    public void stop() {
        setVoicing(false);
        container.setScaleX(1f);
        container.setScaleY(1f);
    }

    public void setColorDefault(int color) {
        colorDefault = color;
        if (!isVoicing) {
            background.setColor(color);
        }
    }

    public boolean isVoicing() {
        return isVoicing;
    }

    public void setVoicing(boolean voicing) {
        isVoicing = voicing;
        background.setColor(voicing ? getVoicingColor() : colorDefault);
    }

    /**
     * The default colour at 70% brightness.
     */
    private int getVoicingColor() {
        return Color.argb(Color.alpha(colorDefault), Color.red(colorDefault) * 7 / 10,
                Color.green(colorDefault) * 7 / 10, Color.blue(colorDefault) * 7 / 10);
    }
}
