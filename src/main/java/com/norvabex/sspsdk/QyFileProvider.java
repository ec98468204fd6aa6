package com.norvabex.sspsdk;

import android.support.annotation.Keep;
import android.support.v4.content.FileProvider;

/**
 * class QyFileProvider is same as android.support.v4.content.FileProvider
 */
@Keep
public class QyFileProvider extends FileProvider { }
