/*
 * Tests the page viewer activity as the study material screen starts it. open places bitmaps on
 * the application object, starts PDFViewingActivity with the page count and title as extras, and
 * finds the page list. draw renders that list into a Recorder canvas, which keeps each string
 * drawn and each horizontal scale factor, so a test can read the scrollbar's page label and the
 * zoom level. touch builds touchscreen events for one or more fingers, with timestamps that move
 * 20 ms forward per event.
 */
package com.pelvobex.jueezy.studymaterial;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvobex.jueezy.AppTestBase;
import com.pelvobex.jueezy.MyApplication;
import com.pelvobex.jueezy.R;
import com.pelvobex.jueezy.pdfviewer.PDFViewingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The page viewer, started as the study material screen starts it. */
public class PageViewerTest extends AppTestBase {

    private static final String TITLE = "Notes - Engineering Physics";
    private final List<Bitmap> bitmaps = new ArrayList<>();
    private PDFViewingActivity viewer;
    private RecyclerView pages;
    /**
     * Event clock in milliseconds for synthetic touches; each touch call adds 20, so a gesture's
     * events have rising times.
     */
    private long time;

    /** Records what a draw pass writes and how it scales. */
    private static class Recorder extends Canvas {
        final List<String> texts = new ArrayList<>();
        final List<Float> scales = new ArrayList<>();

        Recorder() {
            // A 320x480 backing bitmap gives the recording canvas real bounds to draw into.
            super(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            super.drawText(text, x, y, paint);
        }

        @Override
        public void scale(float sx, float sy) {
            // Only the x factor is kept, and the zoom checks read the first one recorded in a
            // pass.
            scales.add(sx);
            super.scale(sx, sy);
        }
    }

    private void open(int count) {
        // Each page gets its own height, 420 plus its index, so opening three pages gives heights
        // 420, 421 and 422.
        for (int i = 0; i < count; i++) bitmaps.add(Bitmap.createBitmap(300, 420 + i, Bitmap.Config.ARGB_8888));
        ((MyApplication) app).setPdfImages(bitmaps);
        // The bitmaps travel through the application object, while the intent carries only the
        // count and the title.
        Intent intent = new Intent(app, PDFViewingActivity.class).putExtra("pages", count).putExtra("name", TITLE);
        viewer = Robolectric.buildActivity(PDFViewingActivity.class, intent).setup().get();
        idle();
        pages = viewer.findViewById(R.id.list);
    }

    private Recorder draw() {
        Recorder recorder = new Recorder();
        pages.draw(recorder);
        return recorder;
    }

    private void touch(int action, float... xy) {
        // Coordinates come as x,y pairs, so six floats make three pointers and an odd last value
        // is dropped.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids run 0 to n-1, matching each pointer's index, so a pointer keeps its id
            // across a gesture.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        time += 20;
        // Down time is 0 while event time grows; the two 1 values are the x and y precision, and
        // the source marks each event as from a touchscreen.
        pages.dispatchTouchEvent(MotionEvent.obtain(0, time, action, n, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    @Test
    public void showsTheSubjectsPagesInOrderUnderItsTitle() {
        open(3);
        assertEquals(TITLE, ((TextView) viewer.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.t_title).getVisibility());
        assertEquals(3, pages.getAdapter().getItemCount());
        // Only rows that are laid out are checked, and getChildAdapterPosition ties each row back
        // to the bitmap at that index.
        for (int i = 0; i < pages.getChildCount(); i++) {
            ImageView page = pages.getChildAt(i).findViewById(R.id.image_view);
            assertSame(bitmaps.get(pages.getChildAdapterPosition(pages.getChildAt(i))),
                    ((BitmapDrawable) page.getDrawable()).getBitmap());
        }
        // The big title leaves after 4 s; after 5 min the interstitial is asked for and, with no
        // fill from the ads stand-in, nothing covers the pages.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Four seconds of clock time are enough for the large title to be hidden.
        assertEquals(View.GONE, viewer.findViewById(R.id.t_title).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertFalse(viewer.isFinishing());
        assertEquals(View.GONE, viewer.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void draggingTheScrollbarShowsThePageNumberAndPinchZooms() {
        open(5);
        draw();
        // The finger goes down two pixels inside the right edge, on the scrollbar.
        float edge = pages.getWidth() - 2;
        touch(MotionEvent.ACTION_DOWN, edge, 2);
        // The finger moves down in 40-pixel steps to the bottom of the list, so the label must
        // read the last page, 5, and the last visible position is index 4.
        for (int y = 40; y <= pages.getHeight(); y += 40) touch(MotionEvent.ACTION_MOVE, edge, y);
        // 300 ms of clock time let the scroll and the label redraw that the moves posted run to
        // completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(draw().texts.contains("5"));
        assertEquals(4, ((LinearLayoutManager) pages.getLayoutManager()).findLastVisibleItemPosition());
        touch(MotionEvent.ACTION_UP, edge, pages.getHeight());

        // Before any pinch, the first scale applied in a draw pass is exactly 1.
        assertEquals(1f, draw().scales.get(0), 0f);
        touch(MotionEvent.ACTION_DOWN, 90, 90);
        // The second finger goes down: its index, 1, sits in the action's pointer-index bits, and
        // both pointers' coordinates are sent.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 90, 90, 230, 230);
        // Each step spreads both fingers 5 px further on each axis. After 16 steps they are at
        // (10,10) and (310,310), a span of 300 against the starting 140, about 2.1 times, which
        // clears the 1.5 check with room to spare.
        for (int d = 5; d <= 80; d += 5) touch(MotionEvent.ACTION_MOVE, 90 - d, 90 - d, 230 + d, 230 + d);
        // The second finger lifts at its last position, then the first finger lifts.
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 10, 310, 310);
        touch(MotionEvent.ACTION_UP, 10, 10);
        assertTrue(draw().scales.get(0) > 1.5f);
    }
}
