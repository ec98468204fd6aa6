/*
 * Turns a developer-info JSON object into one TextView line of titles separated by " | ". Each
 * entry, whether a top-level object or an element of the "ext" array, is split by whether it has a
 * "url". Plain titles are appended first in key order. After them, every titled url is appended as
 * an underlined DeveloperInfoSpan that opens the page in a popup.
 */
package com.norvabex.sspsdk.component.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.util.ViewUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class DeveloperInfoView {

    public static TextView build(Context context, JSONObject developerInfo) {
        Iterator<String> it = developerInfo.keys();
        // k=title, v=url
        HashMap<String, String> hashMap = new HashMap<>(4);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // 遍历，提取 JSONObject 中的数据，拼接到一起
        while (it.hasNext()) {
            // Example: {"a":{"title":"Dev X"},"b":{"title":"Privacy","url":"u"}} gives "Dev X |
            // Privacy", with only Privacy clickable.
            String nextKey = it.next();
            if ("ext".equals(nextKey)) {
                JSONArray ext = developerInfo.optJSONArray("ext");
                for (int i = 0; i < ext.length(); i++) {
                    JSONObject jsonObject = ext.optJSONObject(i);
                    if (jsonObject.has("url")) {
                        hashMap.put(jsonObject.optString("title"), jsonObject.optString("url"));
                    } else {
                        if (builder.length() > 0) {
                            builder.append(" | ");
                        }
                        builder.append(jsonObject.optString("title"));
                    }
                }
            } else {
                // Every key other than "ext" must map to a JSON object; optJSONObject returns null
                // otherwise and has() throws.
                JSONObject jsonObject = developerInfo.optJSONObject(nextKey);

                if (jsonObject.has("url")) {
                    hashMap.put(jsonObject.optString("title"), jsonObject.optString("url"));
                } else {
                    if (builder.length() > 0) {
                        builder.append(" | ");
                    }
                    builder.append(jsonObject.optString("title"));
                }
            }
        }

        // 拼接完成后，把JSONObject里的包含url的信息部分一个一个拼接到字符串中
        TextView textView = new TextView(context);
        textView.setId(R.id.qy_card_app_developer_info);

        // Links come from a HashMap keyed by title, so a repeated title keeps only its last url
        // and link order is unspecified; each link is preceded by " | " even when nothing came
        // before it.
        for (Map.Entry<String, String> entry : hashMap.entrySet()) {
            final String key = entry.getKey();
            final String value = entry.getValue();
            builder.append(" | ");
            int start = builder.length();
            builder.append(key);
            int end = builder.length();
            // The span gets this TextView as its anchor, so the popup opens over this view's
            // window.
            builder.setSpan(new DeveloperInfoSpan(textView, key, value), start, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        textView.setText(builder);
        textView.setTextColor(context.getResources().getColor(R.color.qy_text_color_black_30alpha));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setPadding(ViewUtils.dpToPx(context, 5.00F), 0, ViewUtils.dpToPx(context, 5.00F), 0);
        // LinkMovementMethod routes touches to the ClickableSpans; without it, taps on the titles
        // do nothing.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        return textView;
    }
}
