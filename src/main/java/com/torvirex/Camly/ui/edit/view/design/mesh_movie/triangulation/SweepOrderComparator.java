package com.torvirex.Camly.ui.edit.view.design.mesh_movie.triangulation;

import java.util.Comparator;
import java.util.List;

public final class SweepOrderComparator implements Comparator {
    private final List list;

    public SweepOrderComparator(List list) {
        this.list = list;
    }

    /**
     * Both arguments are cast to Integer, so this comparator only accepts Integer elements. The
     * ordering comes from Delaunay.compareSweepOrder, using the list captured here.
     */
    public final int compare(Object a, Object b) {
        return Delaunay.compareSweepOrder(this.list, (Integer) a, (Integer) b);
    }
}
