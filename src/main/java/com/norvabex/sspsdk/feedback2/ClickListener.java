package com.norvabex.sspsdk.feedback2;

/**
 * onClick receives the assembled ClickBean; onClickState reports a bare state code.
 */
public interface ClickListener {
    /**
     * 监听广告的点击
     */
    void onClick(ClickBean clickBean);

    /**
     * @param state 状态
     */
    void onClickState(int state);
}
