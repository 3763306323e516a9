/*
 * Randomizes order inside each run of consecutive points with equal force and leaves the runs in
 * place, so a force-sorted list stays sorted while ties get shuffled.
 */
package com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.tensor;

import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.utils.Utils;

import java.util.List;

public class ShuffleArray {

    /**
     * Finds the run starting at startPos, shuffles it, and returns the first index past it; for
     * forces 1, 1, 2 starting at 0 it returns 2.
     */
    private static int shuffle(final List<TensorPoint> list, final int startPos ) {
        int endPos = startPos;
        final float currF = list.get(startPos).getForce();
        while ( endPos  < list.size() && currF == list.get(endPos).getForce() ) {
            ++endPos;
        }
        shuffle( list, startPos, endPos-1 );
        return endPos;
    }


    public static void shuffle(final List<TensorPoint> list) {
        int startPos = 0;
        while ( startPos < list.size() ) {
            startPos =  shuffle( list, startPos );
        }
    }


    private static <T> void shuffle(final List<T> list, final int start, final int end) {
        if(start == end) return;
        for(int i = start; i <= end; i++) {
            int rand = Utils.randomInt(end-start) + start;
            T q = list.get(i);
            list.set(i, list.get(rand));
            list.set(rand, q);
        }
    }
}
