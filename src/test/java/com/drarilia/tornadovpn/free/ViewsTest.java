/*
 * Checks the custom views by drawing them. centre renders a view into a square bitmap and reads
 * one pixel, which is compared with the colour expected for each gauge level or circle style. The
 * last test checks the gauge's background threads. Threads whose stack holds a SpeedMotorCustom
 * frame are sampled before and after a screen starts, and the new ones must all end once that
 * screen is destroyed.
 */
package com.drarilia.tornadovpn.free;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import Custom.CircularTextView;
import Custom.SpeedMotorCustom;
import ui.MainActivity;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ViewsTest extends AppTest {

    // A pixel below the middle: inside the gauge's centre dot and the circle, off the needle
    private static int centre(View view, int size) {
        view.layout(0, 0, size, size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // For size 200 the pixel read is (100, 107); for size 40 it is (20, 27).
        return bitmap.getPixel(size / 2, size / 2 + 7);
    }

    private int color(int id) {
        return ContextCompat.getColor(app, id);
    }

    @Test
    public void gaugeColoursItsCentrePerLevel() {
        SpeedMotorCustom gauge = new SpeedMotorCustom(app);
        assertEquals(color(R.color.colorPrimaryGreenDark), centre(gauge, 200));
        // Before any setLevel the centre is colorPrimaryGreenDark; levels 1, 2 and 3 each give
        // their own colour, and setLevel's result is drawn directly.
        assertEquals(Color.RED, centre(gauge.setLevel(1), 200));
        assertEquals(color(R.color.colorPrimaryRed), centre(gauge.setLevel(2), 200));
        assertEquals(color(R.color.colorGreen), centre(gauge.setLevel(3), 200));
    }

    @Test
    public void circleTakesTheStyledColour() {
        View row = LayoutInflater.from(app).inflate(R.layout.item_region, null);
        CircularTextView circle = row.findViewById(R.id.txt_load_item_region);
        assertEquals(color(R.color.colorAccent), centre(circle, 40));

        // Built in code without layout attributes, a CircularTextView draws 0xFF00FF00, while the
        // inflated row takes colorAccent from its layout.
        assertEquals(0xFF00FF00, centre(new CircularTextView(app), 40));
        circle.setCircleColor(Color.BLUE);
        assertEquals(Color.BLUE, centre(circle, 40));
    }

    private static Set<Thread> gaugeThreads() {
        Set<Thread> threads = new HashSet<>();
        // Matching by class-name prefix lets frames of SpeedMotorCustom's inner and anonymous
        // classes count as well.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith(SpeedMotorCustom.class.getName())) {
                    threads.add(thread.getKey());
                }
            }
        }
        return threads;
    }

    @Test
    public void gaugeThreadEndsWhenItsScreenCloses() {
        // Gauge threads already running before this test are set aside, so only this screen's
        // threads are judged.
        Set<Thread> earlier = gaugeThreads();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        screen.get().findViewById(R.id.btn_connect_home).performClick();
        Set<Thread> started = new HashSet<>();
        // The set grows across polls, so a thread seen once stays tracked even if its stack later
        // has no gauge frame.
        assertTrue(waitFor(1000, () -> {
            started.addAll(gaugeThreads());
            started.removeAll(earlier);
            return !started.isEmpty();
        }));

        screen.pause().stop().destroy();
        // Destroying the screen must end every tracked thread within 2 s.
        assertTrue(waitFor(2000, () -> started.stream().noneMatch(Thread::isAlive)));
    }
}
