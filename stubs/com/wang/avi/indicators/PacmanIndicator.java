// Stand-in for com.wang.avi.indicators.PacmanIndicator of AVLoadingIndicatorView (com.wang.avi, not
// served): drawn as the stand-in Indicator's plain pulsing circle.
package com.wang.avi.indicators;

import com.wang.avi.Indicator;

public class PacmanIndicator extends Indicator {
}
