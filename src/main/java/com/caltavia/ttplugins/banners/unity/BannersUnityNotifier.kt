/*
 * Sends a banner height to Unity as JSON in the OnBannersStatusChange message.
 */
package com.caltavia.ttplugins.banners.unity

import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger

internal class BannersUnityNotifier(val unityMessenger: TTPUnityMessenger) {
    fun sendAdHeight(height: Int){
        unityMessenger.unitySendMessage("OnBannersStatusChange", """{"adHeight":$height}""")
    }

}
