package com.norvabex.sspsdk.touch;

/**
 * Decides whether a vertical slide is taken by the layout instead of its children.
 */
public interface SlideInterceptor {
    boolean onSlide(boolean isSlideUp);
}
