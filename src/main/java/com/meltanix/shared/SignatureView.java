/*
 * A touch canvas that records a signature both as drawn strokes and as a compact text string.
 * Touch-down starts a new path and appends '|' plus the encoded point to data; each later move
 * adds a point once it has moved at least 4 pixels on either axis, and touch-up moves the path
 * into the finished stroke list. loadSignature replays such a string through the same moveTo and
 * lineTo with recording off, so drawn and loaded strokes reach the screen the same way. In
 * read-only mode touches drag the drawing vertically instead of drawing.
 */
package com.meltanix.shared;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.meltanix.dnote.R;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class SignatureView extends View {
    public ArrayList<Path> strokes;
    public Path path;
    /**
     * Divisor applied to pixel coordinates before encoding, set to twice the display density, so
     * stored values are in units of half a density-independent pixel.
     */
    public float scale = 2;
    public int lastX;
    public int lastY;
    public Paint textPaint;
    public Paint strokePaint;
    public String title;
    public boolean dragging;
    /**
     * Encoded signature: each stroke is '|' followed by eight letters per point, four for x then
     * four for y.
     */
    public String data;
    public boolean signed;
    /**
     * Drawing translation; touch points are shifted by it so new strokes stay aligned with
     * scrolled content.
     */
    public Point offset = new Point();
    public Point lastTouch = new Point();
    public boolean readOnly;

    public SignatureView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
        DisplayMetrics m = context.getResources().getDisplayMetrics();
        scale = m.density * 2;
        int density = m.densityDpi;
        path = new Path();
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setColor(getResources().getColor(R.color.colorRed));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        // densityDpi/160 turns these sizes into pixels, e.g. a width of 3 at 320 dpi gives a
        // 6-pixel stroke.
        strokePaint.setStrokeWidth(3f * density / 160f);
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(getResources().getColor(R.color.colorText));
        textPaint.setTextSize(15 * density / 160f);
        data = new String();
        strokes = new ArrayList<>();
        dragging = false;
        readOnly = false;
        signed = false;
    }

    public void clear(){
        signed = false;
        data = "";
        path = new Path();
        strokes.clear();
        invalidate();
    }

    // Reads a coordinate stored as four letters and scales it back to pixels
    public final int decodeCoord(String s, int i){
        int result = 0;
        // Needs four characters from i onward, otherwise 0 is returned. Letters go high then low
        // nibble of the low byte, then high then low nibble of the high byte, so "JGAA" gives
        // 9*16+6 = 150, times scale 2 gives 300.
        if (s.length() >= i + 4)
            result = (int)((((s.charAt(i++) - 65) << 4) +
                            (s.charAt(i++) - 65) +
                            ((s.charAt(i++) - 65) << 12) +
                            ((s.charAt(i) - 65) << 8)) * scale);
        return result;
    }

    // Stores a coordinate, divided by the display scale, as four letters
    public final String encodeCoord(int coord){
        // The float division truncates and only the low 16 bits are kept: at scale 2, 301 becomes
        // 150 and encodes as "JGAA", which decodes back to 300.
        coord /= scale;
        String s = new String();
        s += (char)(65 + ((coord & 0xf0) >> 4));
        s += (char)(65 + ( coord & 0xf));
        s += (char)(65 + ((coord & 0xf000) >> 12));
        s += (char)(65 + ((coord & 0xf00) >> 8));
        return s;
    }

    public final void finishStroke(){
        // The finished Path object itself is stored and a fresh one replaces it, so later drawing
        // never alters stored strokes.
        strokes.add(path);
        path = new Path();
    }

    public final void moveTo(int x, int y, boolean record){
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        // Starting a fresh Path drops any unfinished previous one; coordinates are clamped to 0
        // first so encoded values stay non-negative.
        path = new Path();
        path.moveTo(x, y);
        lastX = x;
        lastY = y;
        if (record){
            data += '|';
            data += encodeCoord(x);
            data += encodeCoord(y);
        }
    }

    public final void lineTo(int x, int y, boolean force, boolean record){
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        // Without force, moves under 4 pixels on both axes are dropped, neither drawn nor
        // recorded; loading passes force so every stored point is replayed.
        if (!force){
            if (Math.abs(x - lastX) < 4 && Math.abs(y - lastY) < 4) return;
        }
        // The previous point serves as control point and the midpoint as end point, which smooths
        // corners; the path therefore ends halfway to the latest point.
        path.quadTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2);
        lastX = x;
        lastY = y;
        if (record){
            data += encodeCoord(x);
            data += encodeCoord(y);
        }
    }

    public void loadSignature(String sData){
        clear();
        if (sData != null && !sData.isEmpty()) {
            // Any text before the first '|' is ignored, and input without one leaves the view
            // cleared.
            int i = sData.indexOf('|');
            if (i < 0) return;
            i++;
            boolean isFirstPt = true;
            while (i < sData.length()){
                if (sData.charAt(i) == '|'){
                    // A separator closes the current stroke only if it has a starting point, so
                    // repeated separators add no empty paths.
                    if (!isFirstPt) finishStroke();
                    isFirstPt = true;
                    i++;
                }
                else {
                    int x = decodeCoord(sData, i);
                    i += 4;
                    int y = decodeCoord(sData, i);
                    i += 4;
                    // A truncated final point, with fewer than eight letters left, is discarded.
                    if (i > sData.length()) break;
                    if (isFirstPt) {
                        moveTo(x, y, false);
                        isFirstPt = false;
                    }
                    else lineTo(x, y, true, false);
                }
            }
            if (!isFirstPt) finishStroke();
            // Keeps the loaded string so strokes drawn afterwards are appended to it and saved
            // together.
            data = sData;
        }
    }

    public final void scrollVertical(int deltaY){
        // Negative deltas always apply; positive ones only while offset.y is below 0, and the
        // result is not clamped here.
        if (deltaY <= 0 || offset.y < 0){
            offset.y += deltaY;
            invalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas){
        // Read-only views are painted with colorBG2, editable ones with colorBG.
        canvas.drawColor(getResources().getColor((readOnly ? R.color.colorBG2 : R.color.colorBG)));
        canvas.translate(offset.x, offset.y);
        for (int i=0; i<strokes.size(); i++)
            canvas.drawPath(strokes.get(i), strokePaint);
        canvas.drawPath(path, strokePaint);
        // Drawn after the translate, so the title scrolls along with the strokes.
        if (title != null)
            canvas.drawText(title, 5, 5 + textPaint.getTextSize(), textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        // Marks which branch ran (1 down, 2 up, 3 move), so ACTION_UP falls through into the move
        // case only to redraw.
        int touching = 0;
        int x = (int)event.getX();
        int y = (int)event.getY();
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                if (readOnly){
                    dragging = true;
                    lastTouch.x = x;
                    lastTouch.y = y;
                }
                else {
                    moveTo(x - offset.x, y - offset.y, true);
                    invalidate();
                    touching = 1;
                    signed = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (readOnly){
                    dragging = false;
                    return true;
                }
                finishStroke();
                touching = 2;
            case MotionEvent.ACTION_MOVE:
                if (touching == 0){
                    if (dragging){
                        offset.y += (y - lastTouch.y);
                        // Dragging can only move content upward; offset.y never rises above 0.
                        if (offset.y > 0) offset.y = 0;
                        lastTouch.x = x;
                        lastTouch.y = y;
                    }
                    else lineTo(x - offset.x, y - offset.y, false, true);
                    touching = 3;
                }
                invalidate();
        }
        return true;
    }

    public void setTitle(String title){
        this.title = title;
    }

    public void setReadOnly(boolean readOnly){
        this.readOnly = readOnly;
        // Switching mode resets scrolling so drawn and touched coordinates line up again.
        offset.x = offset.y = 0;
        invalidate();
    }

}
