package com.torvirex.Camly.ui.edit.view.design.mesh_movie.triangulation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Delaunay triangulation of integer points (Bowyer-Watson). Points are swept from left to right:
 * a triangle whose circumcircle lies wholly left of the current point can no longer change and is
 * closed. The result is a flat list of point indices, three per triangle. Repeated points are
 * triangulated once (the first index is used).
 */
public class Delaunay {

    private static final double EPSILON = 1e-9;

    /** Sort order of the sweep: by x, then by y. */
    static int compareSweepOrder(List list, Integer a, Integer b) {
        int[] pa = (int[]) list.get(a);
        int[] pb = (int[]) list.get(b);
        if (pa[0] != pb[0]) return Integer.compare(pa[0], pb[0]);
        return Integer.compare(pa[1], pb[1]);
    }

    public static List<Integer> triangulate(List<int[]> vertices) {
        List<Integer> result = new ArrayList<>();
        int n = vertices.size();
        if (n < 3) return result;

        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        double[][] pts = new double[n + 3][];
        for (int i = 0; i < n; i++) {
            int[] v = vertices.get(i);
            pts[i] = new double[]{v[0], v[1]};
            minX = Math.min(minX, v[0]);
            minY = Math.min(minY, v[1]);
            maxX = Math.max(maxX, v[0]);
            maxY = Math.max(maxY, v[1]);
        }
        // a triangle far larger than the points' bounds holds them all
        double d = Math.max(Math.max(maxX - minX, maxY - minY), 1);
        double midX = (minX + maxX) / 2, midY = (minY + maxY) / 2;
        pts[n] = new double[]{midX - 20 * d, midY - d};
        pts[n + 1] = new double[]{midX, midY + 20 * d};
        pts[n + 2] = new double[]{midX + 20 * d, midY - d};

        List<Integer> order = new ArrayList<>(n);
        for (int i = 0; i < n; i++) order.add(i);
        Collections.sort(order, new SweepOrderComparator(vertices));

        List<double[]> open = new ArrayList<>();
        List<double[]> closed = new ArrayList<>();
        open.add(circumcircle(pts, n, n + 1, n + 2));

        HashSet<Long> seen = new HashSet<>();
        List<Integer> edges = new ArrayList<>();
        for (int c : order) {
            long key = ((long) vertices.get(c)[0] << 32) ^ (vertices.get(c)[1] & 0xffffffffL);
            if (!seen.add(key)) continue;
            double px = pts[c][0], py = pts[c][1];
            edges.clear();
            for (int j = open.size() - 1; j >= 0; j--) {
                double[] t = open.get(j);
                double dx = px - t[3];
                // circumcircle wholly to the left: no later point can reach it
                if (dx > 0 && dx * dx > t[5]) {
                    closed.add(t);
                    open.remove(j);
                    continue;
                }
                double dy = py - t[4];
                if (dx * dx + dy * dy - t[5] > EPSILON) continue;
                edges.add((int) t[0]); edges.add((int) t[1]);
                edges.add((int) t[1]); edges.add((int) t[2]);
                edges.add((int) t[2]); edges.add((int) t[0]);
                open.remove(j);
            }
            removeSharedEdges(edges);
            for (int k = 0; k < edges.size(); k += 2) {
                open.add(circumcircle(pts, edges.get(k), edges.get(k + 1), c));
            }
        }
        closed.addAll(open);
        for (double[] t : closed) {
            if (t[0] < n && t[1] < n && t[2] < n) {
                result.add((int) t[0]);
                result.add((int) t[1]);
                result.add((int) t[2]);
            }
        }
        return result;
    }

    /** Edges seen twice are inside the hole left by the removed triangles; only its border stays. */
    private static void removeSharedEdges(List<Integer> edges) {
        for (int j = edges.size() - 2; j >= 0; j -= 2) {
            int a = edges.get(j), b = edges.get(j + 1);
            for (int i = j - 2; i >= 0; i -= 2) {
                int m = edges.get(i), o = edges.get(i + 1);
                if ((a == m && b == o) || (a == o && b == m)) {
                    edges.subList(j, j + 2).clear();
                    edges.subList(i, i + 2).clear();
                    j -= 2;
                    break;
                }
            }
        }
    }

    /** {i, j, k, centerX, centerY, radius squared} */
    private static double[] circumcircle(double[][] pts, int i, int j, int k) {
        double x1 = pts[i][0], y1 = pts[i][1], x2 = pts[j][0], y2 = pts[j][1], x3 = pts[k][0], y3 = pts[k][1];
        double det = 2 * (x1 * (y2 - y3) + x2 * (y3 - y1) + x3 * (y1 - y2));
        double xc, yc;
        if (Math.abs(det) < EPSILON) {
            // collinear: a huge circle around the middle keeps it open until a point removes it
            xc = (x1 + x2 + x3) / 3;
            yc = (y1 + y2 + y3) / 3;
            return new double[]{i, j, k, xc, yc, Double.MAX_VALUE / 4};
        }
        double s1 = x1 * x1 + y1 * y1, s2 = x2 * x2 + y2 * y2, s3 = x3 * x3 + y3 * y3;
        xc = (s1 * (y2 - y3) + s2 * (y3 - y1) + s3 * (y1 - y2)) / det;
        yc = (s1 * (x3 - x2) + s2 * (x1 - x3) + s3 * (x2 - x1)) / det;
        double dx = x1 - xc, dy = y1 - yc;
        return new double[]{i, j, k, xc, yc, dx * dx + dy * dy};
    }
}
