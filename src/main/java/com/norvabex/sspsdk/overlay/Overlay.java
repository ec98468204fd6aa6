package com.norvabex.sspsdk.overlay;

import com.norvabex.sspsdk.feedback2.ClickBean;

/**
 * Overlay interface.
 */
interface Overlay {
  /**
   * Implementations may leave show, resume and pause empty; destroy removes views.
   */
  void show();

  void resume();

  void pause();

  void destroy();

  /**
   * Callbacks to handle event of overlay view.
   */
  interface OverlayListener {
    void onAdClick(ClickBean clickBean);
  }

  /**
   * Binds a listener to handle events from overlay view.
   */
  void setListener(OverlayListener listener);
}
