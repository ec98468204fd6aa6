/*
 * Contract for handing a video id and album id to an installed app, plus the config from which
 * each dispatcher builds its launch link and matches app ids.
 */
package com.norvabex.sspsdk.click.dispatch;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;

// Opens ad content in an installed video app.
public interface ClickDispatcher {
  boolean dispatch(@NonNull Context context, @NonNull String tvId, @NonNull String albumId);

  class DispatchConfig {
    public String scheme;
    public String regId;
    public String regSubId;
    public String pkName;
    public ArrayList<String> pids = new ArrayList<>();
  }
}
