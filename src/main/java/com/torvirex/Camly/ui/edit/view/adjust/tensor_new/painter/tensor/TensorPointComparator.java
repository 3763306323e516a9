/*
 * Orders points by ascending force, with nulls first and equal forces treated as equal, leaving
 * ShuffleArray to randomize the ties.
 */
package com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.tensor;

import java.util.Comparator;

public class TensorPointComparator implements Comparator<TensorPoint> {
    @Override
    public int compare(TensorPoint o1, TensorPoint o2) {
        if (o1 == o2) return 0;
        if (o1 == null && o2 == null) return 0;
        if (o1 == null && o2 != null) return -1;
        if (o1 != null && o2 == null) return 1;
        int res = 0;
        if (o1.getForce() < o2.getForce()) {
            res = -1;
        } else if (o1.getForce() != o2.getForce()) {
            res = 1;
        }
        return res;
    }
}
