// Stand-in for Google's app indexing (play-services-appindexing), which no registry here serves:
// it only holds the action that the app describes.
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Action {

  public static final String TYPE_VIEW = "http://schema.org/ViewAction";

  private final String mType;
  private final String mName;
  private final Uri mWebUrl;
  private final Uri mAppUri;

  private Action(String type, String name, Uri webUrl, Uri appUri) {
    mType = type;
    mName = name;
    mWebUrl = webUrl;
    mAppUri = appUri;
  }

  public static Action newAction(String type, String name, Uri webUrl, Uri appUri) {
    return new Action(type, name, webUrl, appUri);
  }
}
