/*
 * Two-finger gesture kinds; twoFingerDirection returns only LEFT or RIGHT.
 */
package com.weltadex.dash.web;

enum Gesture {
  PINCH,
  EXPAND,
  LEFT,
  RIGHT;
}
