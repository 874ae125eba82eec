/*
 * Eases animation progress steeply near both ends and slowly through the middle, using two
 * square-root curves that meet at 0.5; for example, 0.125 maps to 0.25.
 */
package com.lorderel.app.progressdialog;

import android.view.animation.Interpolator;

class HesitateInterpolator implements Interpolator {
  private static double POW = 0.5;
  @Override
  public float getInterpolation(float x) {
    if (x < 0.5) {
      return (float) (0.5f * Math.pow(x * 2, POW));
    } else {
      return (float) (-0.5f * Math.pow((1 - x) * 2, POW) + 1);
    }
  }
}
