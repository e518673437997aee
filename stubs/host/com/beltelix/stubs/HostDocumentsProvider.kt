// The host's part of DocumentsProvider: Robolectric's ContentResolver asks a provider with the
// pre-Android-O query form, which DocumentsProvider refuses; a device's resolver uses the Bundle
// form, so this hands the call on to it.
package com.beltelix.stubs

import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsProvider
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(DocumentsProvider::class)
class HostDocumentsProvider {
    @RealObject private lateinit var provider: DocumentsProvider

    @Implementation
    fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? =
        provider.query(uri, projection, null as Bundle?, null)
}
