/*
 * Lists the initial, pressed and released states a switch is drawn in.
 */
package com.app.chonglangbao.ui.materialanimatedswitch;

public enum MaterialAnimatedSwitchState {
    INIT, RELEASE, PRESS
}
