package com.norvabex.sspsdk.overlay;

/**
 * Overlay interface.
 */
interface Overlay {
  /**
   * Implementations may leave show, resume and hide empty; destroy removes views.
   */
  void show();

  void resume();

  void hide();

  void destroy();

  /**
   * Callbacks to handle event of overlay view.
   */
  interface OverlayListener {
  }

  /**
   * Binds a listener to handle events from overlay view.
   */
  void setListener(OverlayListener listener);
}
