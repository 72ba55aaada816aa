/*
 * Destroys the current JobManager if one exists; instance throwing IllegalStateException means
 * there is none.
 */
package com.evernote.android.job

/** android-job keeps one JobManager per process; each Robolectric test needs a fresh one on its own app. */
fun resetJobManager() {
    try {
        JobManager.instance().destroy()
    } catch (e: IllegalStateException) {
        // none created yet
    }
}
