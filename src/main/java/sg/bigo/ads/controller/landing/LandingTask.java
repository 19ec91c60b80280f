/*
 * Runnable that reads the controller's mode c_3 when it runs and, with the context, type and
 * callback, passes a_2.access$35700 either the url reduced to scheme and host or the fallback url.
 */
package sg.bigo.ads.controller.landing;

import android.content.Context;
import android.net.Uri;

public final class LandingTask
  implements Runnable
{
  final a_2.a_3 callback;
  final Context context;
  final a_2 controller;
  final String fallbackUrl;
  final String url;
  final int type;
  
  public LandingTask(a_2 controller, String url, Context context, int type, a_2.a_3 callback, String fallbackUrl)
  {
    this.controller = controller;
    this.url = url;
    this.context = context;
    this.type = type;
    this.callback = callback;
    this.fallbackUrl = fallbackUrl;
  }
  
  @Override
  public final void run()
  {
    // Mode is read when run executes, not at construction, so a change after queuing still
    // applies.
    int mode = this.controller.c_3;
    if (mode != 1)
    {
      // Modes 4 and 5 send fallbackUrl unchanged; any mode other than 1, 4 or 5 returns without a
      // call.
      if ((mode == 4) || (mode == 5)) {
        a_2.access$35700(this.controller, this.context, this.fallbackUrl, this.type, this.callback);
      }
      return;
    }
    // Mode 1 passes on only the scheme and host of the url
    Uri localUri = Uri.parse(this.url);
    StringBuilder localStringBuilder = new StringBuilder();
    localStringBuilder.append(localUri.getScheme());
    localStringBuilder.append("://");
    localStringBuilder.append(localUri.getHost());
    String origin = localStringBuilder.toString();
    a_2.access$35700(this.controller, this.context, origin, this.type, this.callback);
  }
}
