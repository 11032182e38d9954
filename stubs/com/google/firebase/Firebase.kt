// Stand-in for Firebase common (not served here): the Firebase receiver of the analytics/crashlytics extensions.
package com.google.firebase

object Firebase
