/*
 * Checks that GpuImageFilterUnGroup.unrollingGroupsRecursive flattens a filter chain whose groups
 * are nested three deep and of three group classes: GPUImageFilterGroup, GPUImageFilterGroup_AS
 * and GPUImageFilterGroupLastDraw. The result must hold only the plain filters, depth first and in
 * their original order.
 */
package com.torvirex.Camly.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.util.GPUImageFilterGroup_AS;
import com.torvirex.Camly.utils.gpufilters.GPUImageFilterGroupLastDraw;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GpuImageFilterUnGroupTest {

  @Test
  public void nestedGroupsOfEveryKindFlattenInOrder() {
    GPUImageFilter a = new GPUImageFilter();
    GPUImageFilter b = new GPUImageFilter();
    GPUImageFilter c = new GPUImageFilter();
    GPUImageFilter d = new GPUImageFilter();
    GPUImageFilter chain = new GPUImageFilterGroup(Arrays.<GPUImageFilter>asList(
        a,
        new GPUImageFilterGroup_AS(Arrays.<GPUImageFilter>asList(
            b, new GPUImageFilterGroupLastDraw(Arrays.asList(c)))),
        d));

    // In the order a, b, c, d, b and c come out of the inner groups between a and d. No group
    // object appears in the result.
    assertEquals(Arrays.asList(a, b, c, d), GpuImageFilterUnGroup.INSTANCE.unrollingGroupsRecursive(chain));
  }
}
