package com.valneria.android.filters.scripts;

import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StandInScriptTest {

  /**
   * Several callers fall back to GPUImage only on RSRuntimeException. Robolectric's ScriptC
   * would throw UnsupportedOperationException (the API 36 ScriptC deprecation counts as enabled).
   */
  @Test
  public void scriptFromStandInBitCodeThrowsRsRuntimeException() {
    RenderScript rs = RenderScript.create(RuntimeEnvironment.getApplication());
    assertThrows(RSRuntimeException.class, () -> new ScriptC_brightnessfilter(rs));
  }
}
