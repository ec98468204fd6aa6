package com.norvabex.sspsdk.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norvabex.sspsdk.IQyBanner;
import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.ssp.activity.QyDetailPageActivityNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A class of its own: the dialog starts the feedback page from the SDK's application context,
 * which is the Application of the first test in a JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadConfirmDialogTest {

    @Test
    public void appAdAsksBeforeDownloadAndTwelveTapsOpenTheFeedbackLog() throws Exception {
        IQyBanner app = LandingPageTest.load("banner_app");
        PopupWindow dialog = LandingPageTest.openAppDetailDialog(app);
        View content = dialog.getContentView();
        assertEquals("Shop App", ((TextView) content.findViewById(R.id.qy_download_confirm_app_name)).getText());

        View icon = content.findViewById(R.id.qy_download_confirm_app_icon);
        for (int i = 0; i < 11; i++) {
            icon.performClick();
        }
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        icon.performClick();
        LandingPageTest.assertFeedbackActivityStarted();

        content.findViewById(R.id.qy_download_confirm_app_btn_detail_page).performClick();
        ActivityController<QyDetailPageActivityNew> page = LandingPageTest.startedPage();
        assertTrue(LandingPageTest.url(page).endsWith("/creative/landing.html?cr=203"));
        View top = page.get().findViewById(R.id.qy_webview_top);
        for (int i = 0; i < 12; i++) {
            top.performClick();
        }
        LandingPageTest.assertFeedbackActivityStarted();
    }

}
