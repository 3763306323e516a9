/*
 * Persists the app's state in the settings_app preferences file through three kinds of property:
 * library delegates, the Json delegate defined here, and hand-written getters on fixed keys such
 * as device_id or purchased_<code>. Model lists are read and written whole: updateFilterPack and
 * the removed-pack helpers read the stored list, change a copy and store it again. The getters of
 * filterPacks, removedPacks and subscriptionConfig return a new empty or default value when
 * nothing is stored, and changes to those defaults stay unstored until assigned back.
 */
package com.torvirex.Camly.utils

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.torvirex.Camly.service.managers.SubscriptionConfig
import com.torvirex.Camly.service.model.Config
import com.torvirex.Camly.service.model.UpgradeBannerModel
import com.torvirex.Camly.storage.model.FilterPack
import com.torvirex.Camly.ui.edit.actions_history.History
import com.torvirex.Camly.ui.edit.actions_history.serealization.HistoryToJson
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.AutoSelfieModel
import com.torvirex.Camly.ui.home.view.gallery.model.Album
import com.torvirex.Camly.ui.pro_baner.ProBannerData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import ru.zenberen.preferencesdelegate.PreferenceDelegate
import ru.zenberen.preferencesdelegate.PreferencesInterface
import java.lang.reflect.Type
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The app's settings: plain values under their property names, models (config, filter packs,
 * subscriptions ...) as JSON made by Gson, the edit history as HistoryToJson makes it.
 */
class SettingsApp(private val context: Context) : Settings(context, FILE_NAME), PreferencesInterface {

    companion object {
        const val FILE_NAME = "settings_app"
        private const val KEY_DEVICE_ID_OLD = "device_id"
        private const val KEY_RESTORE_DATA = "restoreData"
    }

    /**
     * The file PreferencesInterface asks for is the one Settings opened, the same one the
     * string-keyed getters here use.
     */
    override val sharedPreferences: SharedPreferences
        get() = preferences

    /**
     * One Gson serves every Json property and the copy in updateFilterPackExceptFreeField.
     */
    private val gson = Gson()

    /** A model kept as JSON under the property's name; null removes it. */
    private inner class Json<T>(private val type: Type) : ReadWriteProperty<SettingsApp, T?> {
        // An absent key reads as null. Stored text that is not valid JSON for the type makes Gson
        // throw.
        override fun getValue(thisRef: SettingsApp, property: KProperty<*>): T? =
                getString(property.name, null)?.let { gson.fromJson<T>(it, type) }

        override fun setValue(thisRef: SettingsApp, property: KProperty<*>, value: T?) =
                setString(property.name, value?.let { gson.toJson(it, type) })
    }

    // launch and crashes
    var isFirstLaunch: Boolean by PreferenceDelegate(true)
    /**
     * Java sees the setter as setIsStoreFiltersAtInnerMemory instead of Kotlin's default
     * setStoreFiltersAtInnerMemory.
     */
    @set:JvmName("setIsStoreFiltersAtInnerMemory")
    var isStoreFiltersAtInnerMemory: Boolean by PreferenceDelegate(false)
    /**
     * Not kept in this file: a new SettingsUID is made and asked on every read.
     */
    val deviceId: String
        get() = SettingsUID(context).deviceId
    /**
     * The value under device_id, or null if none is stored.
     */
    val deviceIdOld: String?
        get() = getString(KEY_DEVICE_ID_OLD, null)
    var crashesCount: Int by PreferenceDelegate(0)

    // free and no-ads flags
    var proFiltersPaid: Boolean by PreferenceDelegate(false)
    var isProductsFree: Boolean by PreferenceDelegate(false)
    var isNoAds: Boolean by PreferenceDelegate(false)
    var onlyPro: Boolean by PreferenceDelegate(false)
    var frConfig: Config.FreeConfig? by Json(Config.FreeConfig::class.java)
    var unConfig: Config.UnlockConfig? by Json(Config.UnlockConfig::class.java)

    /** Everything free only by a free config the server signed for this device. */
    val isAllFree: Boolean
        get() = frConfig?.getStatusSigned(context) == true

    // config
    var config: Config? by Json(Config::class.java)
    var adPlacements: Config.AdPlacements? by Json(Config.AdPlacements::class.java)
    var pushConfig: Config.PushConfig? by Json(Config.PushConfig::class.java)
    var schedulePushShowsCount: Int by PreferenceDelegate(0)
    var layapp: ProBannerData? by Json(ProBannerData::class.java)
    var gmvToken: String? by PreferenceDelegate()
    var gmvDisabled: Boolean by PreferenceDelegate(false)
    var rsExceptionsLog: Boolean by PreferenceDelegate(false)
    var imageNotOpenExceptionLog: Boolean by PreferenceDelegate(false)
    var newProBannerVisible: Boolean by PreferenceDelegate(false)

    // subscription
    private var subscriptionConfigStored: SubscriptionConfig? by Json(SubscriptionConfig::class.java)
    /**
     * Never null. With nothing stored it returns a new SubscriptionConfig() on every read, and
     * that object is kept only once it is assigned back.
     */
    var subscriptionConfig: SubscriptionConfig
        get() = subscriptionConfigStored ?: SubscriptionConfig()
        set(value) {
            subscriptionConfigStored = value
        }
    /**
     * A TypeToken keeps the element type that List<Purchase>::class would lose to erasure, so Gson
     * can rebuild the Purchase items.
     */
    private var purchasedSubscriptionsList: List<Purchase>? by Json(object : TypeToken<List<Purchase>>() {}.type)
    val purchasedSubscriptions: List<Purchase>?
        get() = purchasedSubscriptionsList

    fun setPurchasedSubscriptions(purchases: List<Purchase>?) {
        purchasedSubscriptionsList = purchases
    }

    private var subscriptionsDetailsList: List<SkuDetails>? by Json(object : TypeToken<List<SkuDetails>>() {}.type)
    val subscriptionsDetails: List<SkuDetails>?
        get() = subscriptionsDetailsList

    fun setSubscriptionsDetails(details: List<SkuDetails>?) {
        subscriptionsDetailsList = details
    }

    /**
     * Stored as the Uri's string and parsed again on each read; null removes it.
     */
    var promotionCampaignUri: Uri?
        get() = getString("promotionCampaignUri", null)?.let { Uri.parse(it) }
        set(value) = setString("promotionCampaignUri", value?.toString())
    var isTrialStartedAtLeastOnce: Boolean by PreferenceDelegate(false)
    var isAutoselfieViewedAtLeastOnce: Boolean by PreferenceDelegate(false)
    /**
     * Holds -1 until a time is written.
     */
    var startPointTime_AppLaunched: Long by PreferenceDelegate(-1L)
    var startPointTime_FirstAppLaunched: Long by PreferenceDelegate(-1L)
    var startPointTime_SubscriptionBanner: Long by PreferenceDelegate(-1L)
    var isFaceSubscription: Boolean by PreferenceDelegate(false)
    val lastSelectedAlbumsGroup: String?
        get() = getString("lastSelectedAlbumsGroup", null)

    /**
     * Stores the album's title, since Album.toString returns it, so a later list can be matched by
     * title.
     */
    fun setLastSelectedAlbumsGroup(album: Album) = setString("lastSelectedAlbumsGroup", album.toString())

    // purchases and upgrade banner
    fun isPurchased(productCode: String?): Boolean = getBoolean("purchased_$productCode", false)

    /**
     * The key joins the prefix and the code: "pro" gives purchased_pro, and a null code gives
     * purchased_null.
     */
    fun setPurchased(productCode: String?, isPurchased: Boolean) = setBoolean("purchased_$productCode", isPurchased)

    /**
     * Returns 0 when no date is stored for that code.
     */
    fun getPurchaseDate(productCode: String?): Long = getLong("purchase_date_$productCode", 0L)

    fun setPurchaseDate(productCode: String?, date: Long) = setLong("purchase_date_$productCode", date)

    var upgradeBannerModel: UpgradeBannerModel? by Json(UpgradeBannerModel::class.java)
    var upgradeBannerShows: Int by PreferenceDelegate(0)

    /**
     * Reads the stored count and writes back one more, as two separate preference accesses.
     */
    fun incUpgradeBannerShows() {
        upgradeBannerShows++
    }

    /**
     * Only incSharingsCount changes it.
     */
    var sharingsCount: Int by PreferenceDelegate(0)
        private set

    fun incSharingsCount() {
        sharingsCount++
    }

    var isOldPurchasesSendToServer: Boolean by PreferenceDelegate(false)
    var isProButtonPressedAtAll: Boolean by PreferenceDelegate(false)
    /**
     * Java names both accessors with the Is prefix: getIsGoogleUnAvailablewShowed and
     * setIsGoogleUnAvailablewShowed.
     */
    @get:JvmName("getIsGoogleUnAvailablewShowed")
    @set:JvmName("setIsGoogleUnAvailablewShowed")
    var isGoogleUnAvailablewShowed: Boolean by PreferenceDelegate(false)

    // news and restore
    var newsId: Int by PreferenceDelegate(0)
    /**
     * A new HistoryToJson converts on every access. Reading needs the context and writing does
     * not; null removes the stored history.
     */
    var restoreData: History?
        get() = getString(KEY_RESTORE_DATA, null)?.let { HistoryToJson().fromJson(it, context) }
        set(value) = setString(KEY_RESTORE_DATA, value?.let { HistoryToJson().toJson(it) })

    /**
     * Same as assigning restoreData.
     */
    fun restoreData(history: History?) {
        restoreData = history
    }

    var restoreAutoSelfieModelData: AutoSelfieModel? by Json(AutoSelfieModel::class.java)

    // filter packs
    private var filterPacksList: List<FilterPack>? by Json(object : TypeToken<List<FilterPack>>() {}.type)
    /**
     * Each read decodes the stored list afresh, so editing the returned list changes nothing
     * stored until it is assigned back.
     */
    var filterPacks: List<FilterPack>
        get() = filterPacksList ?: ArrayList()
        set(value) {
            filterPacksList = value
        }

    /** Puts the pack in place of the stored one with its id, or adds it. */
    fun updateFilterPack(pack: FilterPack?) {
        pack ?: return
        val packs = ArrayList(filterPacks)
        // Matches on id and replaces the first match only: with stored ids [a, b], a pack b
        // replaces index 1, and a pack c is appended at the end.
        val index = packs.indexOfFirst { it.id == pack.id }
        if (index >= 0) packs[index] = pack else packs.add(pack)
        filterPacks = packs
    }

    /** As updateFilterPack, but the stored pack's free flag stays. */
    fun updateFilterPackExceptFreeField(pack: FilterPack?) {
        pack ?: return
        // A JSON round trip makes a separate FilterPack, so changing isFree below leaves the
        // caller's object as it was.
        val copy = gson.fromJson(gson.toJson(pack), FilterPack::class.java)
        // With no stored pack of that id, the copy keeps the caller's isFree.
        filterPacks.firstOrNull { it.id == pack.id }?.let { copy.isFree = it.isFree }
        updateFilterPack(copy)
    }

    private var removedPacksList: List<FilterPack>? by Json(object : TypeToken<List<FilterPack>>() {}.type)
    val removedPacks: List<FilterPack>
        get() = removedPacksList ?: ArrayList()

    fun addRemovedPacks(pack: FilterPack) {
        // Drops any entry with the same id before appending, so each id appears at most once and
        // the latest added comes last.
        removedPacksList = removedPacks.filter { it.id != pack.id } + pack
    }

    fun removeRemovedPacks(pack: FilterPack) {
        // An id that is not stored leaves the list as it was, though the list is still written
        // back.
        removedPacksList = removedPacks.filter { it.id != pack.id }
    }

    var vincentPositionInFiltersList: Int by PreferenceDelegate(0)
    /**
     * Private; reached through getVincentIsCollapsed and setVincentIsCollapsed.
     */
    private var vincentCollapsed: Boolean by PreferenceDelegate(false)

    fun getVincentIsCollapsed(): Boolean = vincentCollapsed

    fun setVincentIsCollapsed(collapsed: Boolean) {
        vincentCollapsed = collapsed
    }

    // edit part
    var fingerAnimation: Boolean by PreferenceDelegate(true)
    var shiftChannelAnimation: Boolean by PreferenceDelegate(true)
    var isMaskFingerHelpShowed: Boolean by PreferenceDelegate(false)
}
