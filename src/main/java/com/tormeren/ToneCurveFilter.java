package com.tormeren;

import android.graphics.PointF;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tone curves (RGB composite, red, green, blue) applied through a 256-entry lookup texture.
 * Control points are (input, output) pairs in 0..1; each curve is a natural cubic spline through
 * them, flat before the first point and after the last. A channel first goes through its own
 * curve, then through the composite one. Call updateToneCurveTexture after the setters.
 */
public class ToneCurveFilter extends ScriptC {
	private static final int FILTER_FUNC_IDX = 0;
	private static final int varIdx_toneCurveTexture = 0;

	private static boolean sIs64Bit;

	static {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			sIs64Bit = android.os.Process.is64Bit();
		} else {
			try {
				Field sPointerSize = RenderScript.class.getDeclaredField("sPointerSize");
				sPointerSize.setAccessible(true);
				sIs64Bit = sPointerSize.getInt(null) == 8;
			} catch (Throwable th) {
				sIs64Bit = false;
			}
		}
	}

	private final RenderScript rs;
	private Allocation toneCurveTexture;
	private ArrayList<PointF> rgbCompositeControlPoints = defaultPoints();
	private ArrayList<PointF> redControlPoints = defaultPoints();
	private ArrayList<PointF> greenControlPoints = defaultPoints();
	private ArrayList<PointF> blueControlPoints = defaultPoints();

	public ToneCurveFilter(RenderScript rs) {
		this(rs, "tonecurvefilter", toneCurveFilterBitCode.getBitCode32(), toneCurveFilterBitCode.getBitCode64());
	}

	protected ToneCurveFilter(RenderScript rs, String resourceName, byte[] bitCode32, byte[] bitCode64) {
		super(rs, resourceName, bitCode32, bitCode64);
		this.rs = rs;
	}

	public void setRgbCompositeControlPoints(ArrayList<PointF> points) {
		rgbCompositeControlPoints = points;
	}

	public void setRedControlPoints(ArrayList<PointF> points) {
		redControlPoints = points;
	}

	public void setGreenControlPoints(ArrayList<PointF> points) {
		greenControlPoints = points;
	}

	public void setBlueControlPoints(ArrayList<PointF> points) {
		blueControlPoints = points;
	}

	/**
	 * Takes all four curves from a Photoshop .acv file and closes the stream. A file that cannot
	 * be read throws IllegalArgumentException and leaves the curves as they were.
	 */
	public void setFromCurveFileInputStream(InputStream input) {
		List<ArrayList<PointF>> curves;
		try {
			curves = readCurveFile(input);
		} catch (IOException e) {
			throw new IllegalArgumentException("Unreadable curve file", e);
		} finally {
			try {
				input.close();
			} catch (IOException ignored) {
			}
		}
		rgbCompositeControlPoints = curves.get(0);
		redControlPoints = curves.get(1);
		greenControlPoints = curves.get(2);
		blueControlPoints = curves.get(3);
	}

	/**
	 * Rebuilds the lookup texture from the current curves and hands it to the script.
	 */
	public void updateToneCurveTexture() {
		if (toneCurveTexture == null) {
			toneCurveTexture = Allocation.createSized(rs, Element.U8_4(rs), 256);
		}
		toneCurveTexture.copyFrom(createToneCurveTable(rgbCompositeControlPoints, redControlPoints,
				greenControlPoints, blueControlPoints));
		setVar(varIdx_toneCurveTexture, toneCurveTexture);
	}

	public void invoke_filter(Script filter, Allocation ain, Allocation aout) {
		// Three object handles: 3 x 4 = 12 bytes on 32-bit, 3 x 32 = 96 bytes on 64-bit.
		FieldPacker fp = new FieldPacker(sIs64Bit ? 96 : 12);
		fp.addObj(filter);
		fp.addObj(ain);
		fp.addObj(aout);
		invoke(FILTER_FUNC_IDX, fp);
	}

	@Override
	public void destroy() {
		if (toneCurveTexture != null) {
			toneCurveTexture.destroy();
			toneCurveTexture = null;
		}
		super.destroy();
	}

	private static ArrayList<PointF> defaultPoints() {
		ArrayList<PointF> points = new ArrayList<>();
		points.add(new PointF(0f, 0f));
		points.add(new PointF(0.5f, 0.5f));
		points.add(new PointF(1f, 1f));
		return points;
	}

	/**
	 * Reads a Photoshop .acv file: big-endian shorts, version, curve count, then per curve a point
	 * count and (output, input) pairs in 0..255. The curves come as composite, red, green, blue;
	 * missing ones are identity.
	 */
	public static List<ArrayList<PointF>> readCurveFile(InputStream input) throws IOException {
		DataInputStream in = new DataInputStream(input);
		in.readShort(); // version
		int count = in.readShort();
		List<ArrayList<PointF>> curves = new ArrayList<>();
		for (int c = 0; c < count; c++) {
			int pointCount = in.readShort();
			ArrayList<PointF> points = new ArrayList<>();
			for (int p = 0; p < pointCount; p++) {
				float y = in.readShort() / 255f;
				float x = in.readShort() / 255f;
				points.add(new PointF(x, y));
			}
			if (c < 4) {
				curves.add(points);
			}
		}
		while (curves.size() < 4) {
			curves.add(defaultPoints());
		}
		return curves;
	}

	/**
	 * The 256 x RGBA lookup table: entry i holds composite(red(i)), composite(green(i)),
	 * composite(blue(i)) and 255.
	 */
	public static byte[] createToneCurveTable(List<PointF> rgb, List<PointF> red, List<PointF> green, List<PointF> blue) {
		int[] composite = createCurve(rgb);
		int[] r = createCurve(red);
		int[] g = createCurve(green);
		int[] b = createCurve(blue);
		byte[] table = new byte[256 * 4];
		for (int i = 0; i < 256; i++) {
			table[i * 4] = (byte) composite[r[i]];
			table[i * 4 + 1] = (byte) composite[g[i]];
			table[i * 4 + 2] = (byte) composite[b[i]];
			table[i * 4 + 3] = (byte) 255;
		}
		return table;
	}

	/**
	 * 256 output levels (0..255) for the control points through a natural cubic spline. Fewer
	 * than two points give the identity.
	 */
	static int[] createCurve(List<PointF> controlPoints) {
		int[] curve = new int[256];
		if (controlPoints == null || controlPoints.size() < 2) {
			for (int i = 0; i < 256; i++) {
				curve[i] = i;
			}
			return curve;
		}
		List<PointF> sorted = new ArrayList<>();
		for (PointF p : controlPoints) {
			sorted.add(new PointF(p.x * 255f, p.y * 255f));
		}
		Collections.sort(sorted, (a, b) -> Float.compare(a.x, b.x));
		int n = sorted.size();
		double[] x = new double[n];
		double[] y = new double[n];
		for (int i = 0; i < n; i++) {
			x[i] = sorted.get(i).x;
			y[i] = sorted.get(i).y;
		}
		double[] m = secondDerivatives(x, y);
		int k = 0;
		for (int i = 0; i < 256; i++) {
			double v;
			if (i <= x[0]) {
				v = y[0];
			} else if (i >= x[n - 1]) {
				v = y[n - 1];
			} else {
				while (k < n - 2 && i > x[k + 1]) {
					k++;
				}
				double h = x[k + 1] - x[k];
				if (h <= 0) {
					v = y[k + 1];
				} else {
					double a = (x[k + 1] - i) / h;
					double b = (i - x[k]) / h;
					v = a * y[k] + b * y[k + 1] + ((a * a * a - a) * m[k] + (b * b * b - b) * m[k + 1]) * h * h / 6.0;
				}
			}
			curve[i] = (int) Math.round(Math.min(255, Math.max(0, v)));
		}
		return curve;
	}

	/**
	 * Second derivatives of the natural cubic spline through (x, y), zero at both ends; solved
	 * with the tridiagonal (Thomas) algorithm.
	 */
	private static double[] secondDerivatives(double[] x, double[] y) {
		int n = x.length;
		double[] m = new double[n];
		double[] c = new double[n];
		double[] d = new double[n];
		for (int i = 1; i < n - 1; i++) {
			double h0 = Math.max(x[i] - x[i - 1], 1e-6);
			double h1 = Math.max(x[i + 1] - x[i], 1e-6);
			double diag = 2 * (h0 + h1) - h0 * c[i - 1];
			c[i] = h1 / diag;
			d[i] = (6 * ((y[i + 1] - y[i]) / h1 - (y[i] - y[i - 1]) / h0) - h0 * d[i - 1]) / diag;
		}
		for (int i = n - 2; i > 0; i--) {
			m[i] = d[i] - c[i] * m[i + 1];
		}
		return m;
	}
}
