/*
 * Renders charts from the chart constructors and checks their geometry by counting pixels of known
 * colours. Native graphics mode makes drawing produce real pixels. draw lays a chart out at 400 by
 * 400 and paints it into a bitmap, and count tallies exact colour matches in a column range over
 * the full height. Areas are compared as ratios with a tolerance, so the tests check proportions
 * rather than pixel-exact output.
 */
package com.sylaza.mobile.ui.chart;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sylaza.mobile.ui.chart.util.ColorCategory;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartConstructorTest {

	/**
	 * Exact measure specs fix the size, so every chart is laid out and drawn at 400 by 400
	 * whatever size it would ask for itself.
	 */
	private static Bitmap draw(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 400, 400);
		Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Counts columns x0 inclusive to x1 exclusive; a pixel counts only on an exact ARGB match, and
	 * any other value, however close, is left out.
	 */
	private static int count(Bitmap bitmap, int color, int x0, int x1) {
		int n = 0;
		for (int x = x0; x < x1; x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				if (bitmap.getPixel(x, y) == color) {
					n++;
				}
			}
		}
		return n;
	}

	@Test
	public void barChartDrawsOneBarPerElementScaledToItsValue() {
		ChartElement[] elements = { new ChartElement("A", 10, "元"), new ChartElement("B", 80, "元") };
		Bitmap bitmap = draw(new BarChartConstructor(elements).setTitle("销量").constructor(RuntimeEnvironment.getApplication()));
		int color = ColorCategory.SlateBlue.getColor();
		// x axis 0.5..2.5 over the width: bar A in the left half, bar B in the right half
		int a = count(bitmap, color, 0, 200), b = count(bitmap, color, 200, 400);
		// Values 10 and 80 give bar areas in the ratio 1 to 8, accepted anywhere from 7.4 to 8.6.
		assertEquals(8.0, (double) b / a, 0.6);
	}

	@Test
	public void pieChartSlicesTakeTheirShareAndDefaultColours() {
		ChartElement[] elements = { new ChartElement("A", 3, "户"), new ChartElement("B", 1, "户") };
		// Only B is given a colour, so A is left to the defaults.
		elements[1].setColor(ColorCategory.Green.getColor());
		Bitmap bitmap = draw(new PieChartConstructor(elements).constructor(RuntimeEnvironment.getApplication()));
		// an element without a colour takes DEFAULT_COLORS by position
		int a = count(bitmap, ColorCategory.DEFAULT_COLORS[0], 0, 400);
		int b = count(bitmap, ColorCategory.Green.getColor(), 0, 400);
		// Values 3 and 1 make slices of three quarters and one quarter, a ratio of 3 accepted
		// within 0.3.
		assertEquals(3.0, (double) a / b, 0.3);
	}

	@Test
	public void barChartIsBuiltWithoutElements() {
		View chart = new BarChartConstructor(new ChartElement[0]).setTitle("销量").constructor(RuntimeEnvironment.getApplication());
		// An empty element array still yields a view that lays out and draws, with no bar pixels
		// in it.
		assertEquals(0, count(draw(chart), ColorCategory.SlateBlue.getColor(), 0, 400));
	}

	@Test
	public void pieChartReusesDefaultColoursPastTheirCount() {
		int n = ColorCategory.DEFAULT_COLORS.length + 1;
		ChartElement[] elements = new ChartElement[n];
		for (int i = 0; i < n; i++) {
			elements[i] = new ChartElement("C" + i, 1, "户");
		}
		Bitmap bitmap = draw(new PieChartConstructor(elements).constructor(RuntimeEnvironment.getApplication()));
		// the last slice wraps round to the first default colour, so it takes two slices' share
		int first = count(bitmap, ColorCategory.DEFAULT_COLORS[0], 0, 400);
		int second = count(bitmap, ColorCategory.DEFAULT_COLORS[1], 0, 400);
		// With n equal slices, slice n-1 takes palette index (n-1) modulo the palette size, which
		// is 0, so colour 0 covers two slices and colour 1 covers one.
		assertEquals(2.0, (double) first / second, 0.3);
	}
}
