/*
 * Fixes the painter contract to the switch's INIT, RELEASE and PRESS states.
 */
package com.app.chonglangbao.ui.materialanimatedswitch.painter;

import com.app.chonglangbao.ui.materialanimatedswitch.MaterialAnimatedSwitchState;

public interface SwitchInboxPinnedPainter extends Painter<MaterialAnimatedSwitchState> {
}
