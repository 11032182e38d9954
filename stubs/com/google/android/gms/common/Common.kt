// Stand-in for Play services availability (not served here): Play services always reported available.
package com.google.android.gms.common

import android.content.Context

object ConnectionResult { const val SUCCESS = 0 }

object GoogleApiAvailability {
    fun getInstance() = this
    fun isGooglePlayServicesAvailable(context: Context) = ConnectionResult.SUCCESS
}
