// Stand-in for com.wang.avi.indicators.BallClipRotatePulseIndicator of AVLoadingIndicatorView (com.wang.avi, not
// served): drawn as the stand-in Indicator's plain pulsing circle.
package com.wang.avi.indicators;

import com.wang.avi.Indicator;

public class BallClipRotatePulseIndicator extends Indicator {
}
