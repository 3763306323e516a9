/*
 * Checks Delaunay.triangulate, which takes points as int[]{x, y} and returns a flat list of point
 * indices, three per triangle. Nine points must give 12 triangles, none of whose circumcircles
 * holds any of the points strictly inside. A repeated point must not produce an extra triangle.
 */
package com.torvirex.Camly.ui.edit.view.design.mesh_movie.triangulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class DelaunayTest {

    private static List<int[]> points(int... xy) {
        List<int[]> list = new ArrayList<>();
        for (int i = 0; i < xy.length; i += 2) list.add(new int[]{xy[i], xy[i + 1]});
        return list;
    }

    /** Is d strictly inside the circle through a, b, c? */
    private static boolean inCircle(int[] a, int[] b, int[] c, int[] d) {
        // Shifting every point by d puts d at the origin, so the in-circle determinant shrinks to
        // 3x3.
        double ax = a[0] - d[0], ay = a[1] - d[1], bx = b[0] - d[0], by = b[1] - d[1], cx = c[0] - d[0], cy = c[1] - d[1];
        // The determinant is positive when d lies inside the circle through a, b and c taken
        // counter-clockwise.
        double det = (ax * ax + ay * ay) * (bx * cy - cx * by) - (bx * bx + by * by) * (ax * cy - cx * ay)
                + (cx * cx + cy * cy) * (ax * by - bx * ay);
        // Multiplying by the sign of the orientation makes the check independent of the winding of
        // a, b and c.
        double orientation = (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
        // The 1e-6 margin lets points that lie exactly on a circle pass, such as the four
        // rectangle corners, which share one circle.
        return det * Math.signum(orientation) > 1e-6;
    }

    @Test
    public void triangulatesWithEmptyCircumcircles() {
        // a rectangle (4 hull points) with 5 points inside: 2n - 2 - h = 2*9 - 2 - 4 = 12 triangles
        List<int[]> pts = points(0, 0, 100, 0, 100, 80, 0, 80, 30, 20, 70, 25, 50, 40, 20, 60, 80, 65);
        List<Integer> result = Delaunay.triangulate(pts);

        assertEquals(12 * 3, result.size());
        for (int t = 0; t < result.size(); t += 3) {
            int[] a = pts.get(result.get(t)), b = pts.get(result.get(t + 1)), c = pts.get(result.get(t + 2));
            for (int[] p : pts) {
                // Each triangle's own corners are tested too; they give a zero determinant and
                // pass.
                assertTrue("point inside a triangle's circumcircle", !inCircle(a, b, c, p));
            }
        }
    }

    @Test
    public void repeatedPointsAreTriangulatedOnce() {
        // (10, 0) appears twice, leaving three distinct points and one triangle of three indices.
        List<Integer> result = Delaunay.triangulate(points(0, 0, 10, 0, 0, 10, 10, 0));
        assertEquals(3, result.size());
    }
}
