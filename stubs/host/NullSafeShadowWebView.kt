// Part of the host (Robolectric), not of the app: Android's WebView.restoreState(null) restores nothing and
// returns null, which the web fragments rely on when a page is first shown (onViewStateRestored(null));
// Robolectric's ShadowWebView throws there instead. Registered in robolectric.properties.
package stubs.host

import android.os.Bundle
import android.webkit.WebBackForwardList
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class NullSafeShadowWebView : ShadowWebView() {
    @Implementation
    override fun restoreState(inState: Bundle?): WebBackForwardList? =
        if (inState == null) null else super.restoreState(inState)
}
