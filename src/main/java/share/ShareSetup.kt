package share

import c6.j_2
import com.elvovel.pro.MainActivity

/**
 * Attaches the activity to the share plugin: the plugin's Share object, from which the apk_share
 * handler forms the share provider's authority.
 */
class ShareSetup(activity: MainActivity) {
    init {
        share = j_2(activity.applicationContext, activity)
    }

    companion object {
        var share: j_2? = null
    }
}
