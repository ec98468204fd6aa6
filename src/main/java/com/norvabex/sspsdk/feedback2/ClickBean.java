/*
 * Carries the details of one ad click from touch handlers to listeners: the area, the truncated
 * screen position, a text tag, the down/up coordinates, the touched view and the download button
 * state. Instances are made through ClickBeanBuilder. clickDirection and clickTag are then set on
 * the bean, and setClickDirection also derives clickAreaType from the state. Coordinates use -999
 * to mark a point as not recorded.
 */
package com.norvabex.sspsdk.feedback2;

import android.support.annotation.RestrictTo;
import android.view.View;

import com.norvabex.sspsdk.type.AdClickArea;

/**
 * 监听用户点击屏幕时的各项参数
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ClickBean {
    // 当前广告的点击区域
    private AdClickArea clickAction;
    // 当前广告点击的中心点x_y
    private String clickPosition;
    // 当前广告点击的内容
    private String clickValue;
    // 当前广告点击View 点击类型，由点击状态决定
    private int clickAreaType;
    // 点击时下载按钮的状态
    private int clickDirection = 0;
    // 点击按钮的文案
    private String clickTag;

    // 点击 DOWN 事件 x 坐标
    private float downX = -999f;

    // 点击 DOWN 事件 y 坐标
    private float downY = -999f;

    // 点击 UP 事件 x 坐标
    private float upX = -999f;

    // 点击 UP 事件 y 坐标
    private float upY = -999f;
    private final View targetView;

    /**
     * Copies only the builder's fields, so clickDirection stays 0 and clickTag stays null until
     * their setters run. Note that builder.tag becomes clickValue, not clickTag.
     */
    private ClickBean(ClickBeanBuilder builder) {
        this.clickAction = builder.action;
        this.clickPosition = builder.position;
        this.clickValue = builder.tag;
        this.clickAreaType = builder.areaType;
        this.downX = builder.downX;
        this.downY = builder.downY;
        this.upX = builder.upX;
        this.upY = builder.upY;
        this.targetView = builder.view;
    }

    /**
     * An argument equal to -999 keeps the current value, so callers can update only some points.
     * For example, setPoints(10, -999, 30, -999) changes downX and upX and keeps both y values.
     */
    public void setPoints(float dx, float dy, float ux, float uy) {
        if (dx != -999f)
            downX = dx;
        if (dy != -999f)
            downY = dy;
        if (ux != -999f)
            upX = ux;
        if (uy != -999f)
            upY = uy;
    }

    /**
     * 获取当前广告的点击类型
     */
    public AdClickArea getClickAction() {
        // A bean built without an action reports GRAPHIC.
        return clickAction != null ? clickAction : AdClickArea.GRAPHIC;
    }

    /**
     * 获取当前广告点击事件中心点
     */
    public String getClickPosition() {
        return clickPosition;
    }

    /**
     * 获取广告的ClickValue值
     */
    public String getClickValue() {
        return clickValue;
    }

    /**
     * {@link #clickAreaType}
     */
    public int getClickAreaType() {
        return clickAreaType;
    }

    /**
     * {@link #clickDirection}
     */
    public int getClickDirection() {
        return clickDirection;
    }

    /**
     * The area type follows the state: 5 or 7 give 1, any other non-zero state gives 2, and 0
     * keeps the area type already set, for example by the builder.
     */
    public void setClickDirection(int clickDirection) {
        this.clickDirection = clickDirection;
        // 状态为5或7时类型为1，其他非0状态类型为2
        if (clickDirection == 5 || clickDirection == 7) {
            clickAreaType = 1;
        } else if (clickDirection != 0) {
            clickAreaType = 2;
        }
    }

    public String getClickTag() {
        return clickTag;
    }

    public void setClickTag(String clickTag) {
        this.clickTag = clickTag;
    }

    public float getUpX() {
        return upX;
    }

    public float getUpY() {
        return upY;
    }

    public float getDownX() {
        return downX;
    }

    public float getDownY() {
        return downY;
    }

    public View getTargetView() {
        return targetView;
    }

    /**
     * 设置当前广告点击的中心点
     */
    public void setClickPosition(float x, float y) {
        // The int casts truncate toward zero, so (12.7, 40.2) becomes "12_40".
        this.clickPosition = (int) x + "_" + (int) y;
    }

    @Override
    public String toString() {
        // CPP lists the points as downX_downY;upX_upY, so points that were never recorded print as
        // -999.0.
        String sb = "ClickBean{" +
                "CA=" + clickAction +
                ", CP='" + clickPosition + '\'' +
                ", CVL='" + clickValue + '\'' +
                ", CPP='" + (downX + "_" + downY + ";" + upX + "_" + upY) + '\'' +
                ", CDS='" + clickDirection + '\'' +
                '}';
        return sb;

    }

    /**
     * Fields start empty or at -999, so build() works even if no setter was called.
     */
    public static final class ClickBeanBuilder {
        // 当前广告的点击区域
        private AdClickArea action;
        // 当前广告点击View 点击类型，由点击状态决定
        private int areaType;
        // 点击的内容
        private String tag;
        // 点击的中心点位置
        private String position;
        // 点击 DOWN 事件 x 坐标
        private float downX = -999f;

        // 点击 DOWN 事件 y 坐标
        private float downY = -999f;

        // 点击 UP 事件 x 坐标
        private float upX = -999f;

        // 点击 UP 事件 y 坐标
        private float upY = -999f;

        private View view;

        public ClickBeanBuilder() {
        }

        public ClickBeanBuilder setAction(AdClickArea action) {
            this.action = action;
            return this;
        }

        public ClickBeanBuilder setPosition(float x, float y) {
            this.position = (int) x + "_" + (int) y;
            return this;
        }

        public ClickBeanBuilder setTag(String clickTag) {
            this.tag = clickTag;
            return this;
        }

        /**
         * Unlike ClickBean.setPoints, this stores all four values as given, -999 included.
         */
        public ClickBeanBuilder setPoints(float dx, float dy, float ux, float uy) {
            this.downX = dx;
            this.downY = dy;
            this.upX = ux;
            this.upY = uy;
            return this;
        }

        /**
         * Only the derived area type is kept, and the state itself does not reach the bean.
         * Callers that need getClickDirection must also call setClickDirection on the built bean.
         */
        public ClickBeanBuilder setDirection(int clickDirection) {
            // 状态为5或7时类型为1，其他非0状态类型为2
            if (clickDirection == 5 || clickDirection == 7) {
                areaType = 1;
            } else if (clickDirection != 0) {
                areaType = 2;
            }
            return this;
        }

        public ClickBeanBuilder setView(View v) {
            this.view = v;
            return this;
        }

        public ClickBean build() {
            ClickBean clidkBean = new ClickBean(this);
            return clidkBean;
        }
    }
}
