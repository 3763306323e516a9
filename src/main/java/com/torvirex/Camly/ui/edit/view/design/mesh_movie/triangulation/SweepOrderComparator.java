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
     * ordering comes from Delaunay._lambda$triangulate$0, using the list captured here.
     */
    public final int compare(Object obj, Object obj2) {
        return Delaunay._lambda$triangulate$0(this.list, (Integer) obj, (Integer) obj2);
    }
}
