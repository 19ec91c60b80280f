/*
 * Lists the error kinds the error center can record. Each kind carries a fixed integer, and that
 * integer, not the name or ordinal, is what goes into the stored string. Changing an entry's
 * rawValue therefore changes which kind the numbers in existing stored logs map to.
 */
package com.caltavia.ttplugins.core.common

/**
 * rawValue is unique per entry but not contiguous, because 17 and 25 are absent, so it cannot be
 * derived from the ordinal. For example, InitService_OpenAds has ordinal 16 but rawValue 18.
 */
enum class TTPErrorCode(val rawValue: Int) {
    InitService_Analytics(1),
    InitService_RemoteConfig(2),
    InitService_CrashTool(3),
    InitService_PrivacySettings(4),
    InitService_AdsManager(5),
    InitService_AppsFlyer(6),
    InitService_EcpmService(7),
    InitService_Billing(8),
    InitService_PopupMgr(9),
    InitService_Elephant(10),
    InitService_AdProvider(11),
    InitService_PushNotifications(12),
    InitService_Facebook(13),
    InitService_Banners(14),
    InitService_RewardedAds(15),
    InitService_Interstitial(16),
    InitService_OpenAds(18),
    InitService_Promotion(19),
    InitService_CrossPromotion(20),
    InitService_NativeCampaign(21),
    InitService_Social(22),
    InitService_CrossDevicePersistency(23),
    InitService_Adjust(24),
    InitService_AskForTracking(26),
    InitService_Unknown(27),
    Monetization_Initialization(28),
    Monetization_Inter_Load(29),
    Monetization_Inter_Show(30),
    Monetization_Inter_Waterfall_Empty(31),
    Monetization_RV_Load(32),
    Monetization_RV_Waterfall_Empty(33),
    Monetization_Backfill_Load(34),
    Monetization_Backfill_Show(35),
    MMP_Token_Missing(36),
    MMP_Session_Tracking_Failed(37),
    MMP_ADID_Missing(38),
    MMP_Attribution(39),
    MMP_Session_Tracking_Succeeded(40),
    MMP_Event_Failed(41),
    MMP_Event_Token(42),
    MMP_Purchase_Token(43),
    Privacy_Server_Error(44),
    Privacy_Server_Error_TTID(45),
    Privacy_UMP_Request_Error(46),
    Privacy_UMP_Form_Not_Available(47),
    Privacy_UMP_Load_Form_Error(48),
    Privacy_UMP_Present_Failed(49),
    Push_Notifications_No_Title(50),
    Remote_Config_Error(51),
    Firebase_Error_Installation_Id(52),
    Firebase_Empty_Google_App_id(53),
    FB_RemoteConfig_Flat_Json_Error(54),
    FB_RemoteConfig_Mid_Session_Error(55),
    FB_RemoteConfig_Mid_Session_Nil(56),

    File_Download_Fail(57),
    File_Download_Md5_Not_Found(58),
    File_Unzip_Fail(59),
    /**
     * Kotlin accepts the trailing comma after the last entry because the enum declares no body
     * after its constants.
     */
    File_Md5_Validation_Failed(60),
}
