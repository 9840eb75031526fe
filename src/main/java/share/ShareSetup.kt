/*
 * Constructing a ShareSetup puts a new Share in the shared companion field, replacing any earlier
 * one; the field stays null until the first construction.
 */
package share

import com.elvovel.pro.MainActivity
import shareplugin.Share

/**
 * Attaches the activity to the share plugin: the plugin's Share object, from which the apk_share
 * handler forms the share provider's authority.
 */
class ShareSetup(activity: MainActivity) {
    init {
        share = Share(activity.applicationContext, activity)
    }

    companion object {
        var share: Share? = null
    }
}
