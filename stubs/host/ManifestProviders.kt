// Part of the host (Robolectric), not of the app: Android creates the content providers that the manifest
// declares (here Picasso's, which gives Picasso.get() its context) when the app's process starts;
// Robolectric leaves that to its caller, so the start and the tests do it here.
package stubs.host

import android.app.Application
import android.content.ContentProvider
import android.content.pm.PackageManager
import org.robolectric.Robolectric

fun createManifestProviders(app: Application) {
    val providers = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers
    for (info in providers.orEmpty()) {
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildContentProvider(Class.forName(info.name) as Class<ContentProvider>).create(info)
    }
}
