/*
 * A RecyclerView row that shows the state of a Kastle mobile key and lets the user register, retry
 * or open a lock. The constructor styles the action button and hands the view model to the
 * KastleHelper singleton. It then wires the button's click by tag and picks a first display from
 * the stored user GUID and the helper's state string. After that, LiveData observers on the Kastle
 * and Mka view models drive the same show methods. The text and tag of tvLoginKastle at any moment
 * decide what the next click does.
 */
package com.garlero.riseliving.ui.resident.automation.kastle.holder

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.location.LocationManager
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView

import com.garlero.riseliving.R
import com.garlero.riseliving.gone
import com.garlero.riseliving.visible
import com.garlero.riseliving.ui.resident.automation.kastle.KastleHelper
import com.garlero.riseliving.ui.resident.automation.kastle.interfaces.KastleReaderListener
import com.garlero.riseliving.ui.resident.automation.kastle.viewModel.KastleViewModel
import com.garlero.riseliving.ui.resident.automation.ui.viewModel.MkaViewModel
import com.garlero.riseliving.ui.util.data.DataManager
import com.garlero.riseliving.utils.BaseUtil
import com.garlero.riseliving.utils.views.SnackbarUtil

import timber.log.Timber

class KastleViewHolder(
    itemView: View,
    private val dataManager: DataManager,
    private val kastleViewModel: KastleViewModel?,
    private val mkaViewModel: MkaViewModel?,
    private val lifecycleOwner: LifecycleOwner
) : RecyclerView.ViewHolder(itemView) {
    private val tvKastleLoading: TextView? = itemView.findViewById(R.id.tvLoadingInfo)
    private val pbKastleLoading: ProgressBar? = itemView.findViewById(R.id.pbLoading)
    private val tvLoginKastle: TextView? = itemView.findViewById(R.id.tvLogin)
    private val tvKeyOrderNumber: TextView? = itemView.findViewById(R.id.tvKeyOrderNumber)
    private val ivLogo: ImageView? = itemView.findViewById(R.id.ivLogo)
    /**
     * Null on a device without Bluetooth; checkPermission treats a null adapter as passing the
     * Bluetooth check.
     */
    private var bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    /**
     * checkPermission treats a null service as passing the GPS check.
     */
    private var locationService: LocationManager? = itemView.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    init {
        val gradientDrawable = tvLoginKastle?.background as? GradientDrawable
        // Mutating gives this view its own drawable state, so the radius and color set below do
        // not change other views that share the same background resource.
        gradientDrawable?.mutate()
        itemView.context?.let { context ->
            gradientDrawable?.cornerRadius = context.resources.getDimensionPixelSize(R.dimen.dimen_5dp).toFloat()
            gradientDrawable?.setColor(ContextCompat.getColor(context, R.color.blueTheme))
            ivLogo?.setImageResource(R.drawable.kastle_logo)
            ivLogo?.scaleType = ImageView.ScaleType.CENTER_CROP
            tvKastleLoading?.maxLines = 2
        }
        KastleHelper.getInstance(itemView.context).updateKastleViewModel(kastleViewModel) // This is to synchronise the view model.
        // The click action depends on the tag that the last show method set.
        // "TAG_KASTLE_SDK_REGISTER" comes from showKastleRegisterFailed, "retry" from
        // showRetryOption and "open_lock" from showOpenLock. Any other tag, including null, makes
        // the click do nothing.
        tvLoginKastle?.setOnClickListener {
            val tag = it.tag
            if (tag == "TAG_KASTLE_SDK_REGISTER") {
                showLoading()
                KastleHelper.getInstance(itemView.context).registerUser()
            } else if (tag == "retry") {
                KastleHelper.getInstance(itemView.context).initKastleIntegration()
            } else if (tag == "open_lock") {
                // Passing true shows a snackbar when the check fails, so the user learns why
                // nothing happened.
                if (checkPermission(true)) {
                    openLock()
                    KastleHelper.getInstance(itemView.context).initBLE()
                    addKastleLockListener()
                }
            }
        }
        Timber.d("KastleViewHolder, kastleState: ${KastleHelper.getInstance(itemView.context).getKastleState()}, kastleUserGUID: ${dataManager.getKastleUserGUID()}")
        initiateKastleSetup()
    }

    /**
     * Chooses the first display from the GUID and the helper state. Every path that does not
     * return early also attaches the lock listener and the state observers at the end, including
     * the no-GUID path.
     */
    private fun initiateKastleSetup() {
        Timber.d("initiateKastleSetup, dataManager.hasKastleAccessProfile: ${dataManager.getHasKastleAccessProfile()}")
        val kastleUserGUID = dataManager.getKastleUserGUID()
        if (kastleUserGUID.isNullOrEmpty()){
            showNoAccessError()
        }else {
            if (KastleHelper.getInstance(itemView.context).getKastleState() == "LOG_IN_PROGRESS") {
                showKastleUserAuthorizing()
            } else if (KastleHelper.getInstance(itemView.context).getKastleState() == "REGISTER_KASTLE_PROGRESS") {
                showLoading()
            } else if (KastleHelper.getInstance(itemView.context).getKastleState() == "INIT_BLE"
                || KastleHelper.getInstance(itemView.context).getKastleState() == "LOGGED_IN_SUCCESS"
            ) {
                // For INIT_BLE or LOGGED_IN_SUCCESS, BLE starts only when permission, Bluetooth
                // and GPS all pass. Otherwise the row shows the key card with an open-lock button,
                // so the user can retry after enabling them.
                if (checkPermission(false)) {
                    KastleHelper.getInstance(itemView.context).initBLE()
                    // showLoading displays the registering-user text here as well, even though BLE
                    // is being started.
                    showLoading()
                } else {
                    showKastleKeyCard()
                }
            } else {
                // DOOR_OPEN_PROGRESS attaches the same listener and observers but returns before
                // authorizing or restarting the integration.
                if (KastleHelper.getInstance(itemView.context).getKastleState() == "DOOR_OPEN_PROGRESS") {
                    startScanning()
                    addKastleLockListener()
                    observeOnKastleState()
                    return
                }
                // Any other state, including an unrecognized one, restarts authorization.
                showKastleUserAuthorizing()
                KastleHelper.getInstance(itemView.context).initKastleIntegration()
            }
        }
        addKastleLockListener()
        observeOnKastleState()
    }

    private fun observeOnKastleState() {
        kastleViewModel?.let {
            // Existing observers are removed before observing again, so a rebound holder does not
            // leave several observers on this owner. The view model is reset first in that case.
            if (it.observeOnKastleState().hasActiveObservers()) {
                it.reset()
                it.observeOnKastleState().removeObservers(lifecycleOwner)
            }
            it.observeOnKastleState().observe(lifecycleOwner) { kastleState ->
                Timber.d("observeOnKastleState, kastleState: $kastleState")
                // States not listed here leave the view as it is.
                when (kastleState) {
                    "LOGGED_IN_SUCCESS" -> {
                        // openLock does nothing unless the helper reports a logged-in user.
                        openLock()
                    }
                    "KASTLE_BLE_SUCCESS" -> {
                        openLock()
                        addKastleLockListener()
                        mkaViewModel?.observeOnMobileKeySetup()?.postValue(true)
                    }
                    "KASTLE_BLE_ERROR" -> showKastleKeyCard()
                    "REGISTER_REQUIRED", "REGISTER_KASTLE_PROGRESS" -> {
                        mkaViewModel?.observeOnMobileKeySetup()?.postValue(true)
                        showLoading()
                    }
                    "REGISTER_KASTLE_FAILED" -> showKastleRegisterFailed()
                    "LOG_IN_FAILED" -> {
                        showRetryOption()
                    }
                    "LOG_IN_PROGRESS" -> {
                        showKastleUserAuthorizing()
                    }
                }
            }
        }

        // Removing before observing leaves one observer per owner each time this method runs.
        kastleViewModel?.observeOnKastlePermissionResult()?.removeObservers(lifecycleOwner)
        kastleViewModel?.observeOnKastlePermissionResult()?.observe(lifecycleOwner) {
            Timber.d("observeOnKastlePermissionResult")
            KastleHelper.getInstance(itemView.context).updateSDKPermissionResult()
        }

        mkaViewModel?.observeOnBluetoothLocationPermission()?.removeObservers(lifecycleOwner)
        mkaViewModel?.observeOnBluetoothLocationPermission()?.observe(lifecycleOwner) {
            onBluetoothLocationPermissionChanges()
        }
    }

    fun setKeyCardNumber(position: Int) {
        // Position is zero-based, so position 0 shows the key string followed by 1.
        tvKeyOrderNumber?.text = "${itemView.context.resources.getString(R.string.key)} ${position.plus(1)}"
    }

    private fun checkPermission(showErrorMessage: Boolean): Boolean {
        // Returns true only when location permission is granted, Bluetooth is absent or enabled,
        // and the GPS provider is enabled or the service is absent. For example, with permission
        // granted but Bluetooth off, it returns false.
        if (ContextCompat.checkSelfPermission(itemView.context, BaseUtil.locationPermission) == PackageManager.PERMISSION_GRANTED
            && (bluetoothAdapter == null || bluetoothAdapter?.isEnabled == true) && (locationService == null || locationService?.isProviderEnabled(
                LocationManager.GPS_PROVIDER
            ) == true)) {
            return true
        }
        if (showErrorMessage) {
            SnackbarUtil.displaySnackbar(tvKastleLoading, itemView.context.resources.getString(R.string.salto_permission_error))
        }
        return false
    }

    private fun refreshReaderData() {
        KastleHelper.getInstance(itemView.context).refreshReaderData()
    }

    fun removeKastleLockListener() {
        KastleHelper.getInstance(itemView.context).unregisterReaderCallback()
    }

    /**
     * Registers a new anonymous listener on each call. Only state errors change the view;
     * lock-found and open-success callbacks do nothing.
     */
    fun addKastleLockListener() {
        KastleHelper.getInstance(itemView.context).registerReaderCallBack(object : KastleReaderListener {
            override fun onLockOpenSuccess() {
            }

            override fun onNotifyStateError(errorCode: Int?, error: String?) {
                // Error codes 0 and 7 leave the current view unchanged
                errorCode?.let {
                    // For example, error code 3 switches to the key card, while 0 or 7 leaves the
                    // view unchanged.
                    if (errorCode != 0 && errorCode != 7) {
                        showKastleKeyCard()
                    }
                } ?: showKastleKeyCard()
            }

            override fun onKastleLockFound() {
            }
        })
    }

    /**
     * Returns the status label's current text, or null when the label view is missing.
     */
    fun getKastleCurrentDisplayableStatus(): String? {
        return tvKastleLoading?.text?.toString()
    }

    private fun showNoAccessError() {
        pbKastleLoading?.gone()
        tvKastleLoading?.visible()
        tvKastleLoading?.text = itemView.context.resources.getString(R.string.no_mobile_key_available)
        // Hiding the button leaves the user no action in this state.
        tvLoginKastle?.gone()
    }

    private fun startScanning() {
        // The same checks as the button click, but without a snackbar, because no user tap
        // triggered this.
        if (checkPermission(false)) {
            openLock()
        } else {
            showKastleKeyCard()
        }
    }

    private fun openLock() {
        // The helper is reached through the application context here. When no user is logged in,
        // the view is left unchanged.
        if (KastleHelper.getInstance(itemView.context.applicationContext).isUserLoggedIn()) {
            refreshReaderData()
            tvKastleLoading?.text = itemView.context.resources.getString(R.string.scanning_for_locks)
            tvLoginKastle?.gone()
            tvKastleLoading?.visible()
            pbKastleLoading?.visible()
        }
    }

    private fun showKastleRegisterFailed() {
        showRetryOption()
        // showRetryOption sets the tag to "retry" and the retry text. Overwriting only the tag
        // keeps the retry label but makes the click register the user again.
        tvLoginKastle?.tag = "TAG_KASTLE_SDK_REGISTER"
    }

    private fun hideLoading() {
        tvKastleLoading?.gone()
        pbKastleLoading?.gone()
    }

    private fun showKastleUserAuthorizing() {
        // The suffix is the Unicode ellipsis character.
        tvKastleLoading?.text = "${itemView.context.resources.getString(R.string.kastle_authorizing_user)}\u2026"
        tvKastleLoading?.visible()
        pbKastleLoading?.visible()
        tvLoginKastle?.gone()
    }

    private fun showLoading() {
        tvKastleLoading?.text = "${itemView.context.resources.getString(R.string.kastle_registering_user)}\u2026"
        tvKastleLoading?.visible()
        pbKastleLoading?.visible()
        tvLoginKastle?.gone()
    }

    private fun showKastleKeyCard() {
        tvKastleLoading?.text = itemView.context.resources.getString(R.string.kastle_key_access_card)
        showOpenLock(itemView.context.resources.getString(R.string.open_lock))
    }

    private fun showRetryOption() {
        // The label is hidden here and then made visible again below, so the net effect is that
        // only the progress bar is hidden.
        hideLoading()
        tvKastleLoading?.text = itemView.context.resources.getString(R.string.operation_failed_try_again)
        tvKastleLoading?.visible()
        tvLoginKastle?.visible()
        tvLoginKastle?.text = itemView.context.resources.getString(R.string.common_retry)
        tvLoginKastle?.tag = "retry"
    }

    /**
     * Shows the label and the action button and hides the progress bar. The tag "open_lock" routes
     * the next click to the permission check and openLock.
     */
    private fun showOpenLock(actionBtnText: String) {
        tvLoginKastle?.text = actionBtnText
        tvLoginKastle?.tag = "open_lock"
        tvKastleLoading?.visible()
        tvLoginKastle?.visible()
        pbKastleLoading?.gone()
    }

    private fun onBluetoothLocationPermissionChanges() {
        Timber.d("onBluetoothLocationPermissionChanges: ${checkPermission(false)}")
        if (checkPermission(false)) {
            Timber.d("onBluetoothLocationPermissionChanges, isUserLoggedIn: ${KastleHelper.getInstance(itemView.context.applicationContext).isUserLoggedIn()}, kastleState: ${KastleHelper.getInstance(itemView.context).getKastleState()}")
            if (checkPermission(false) && KastleHelper.getInstance(itemView.context).isUserLoggedIn()) {
                // The current label text is compared with the scanning string through equals. If
                // the label already reads the scanning text, scanning is not started again.
                val shouldRefreshLockAccess = (tvKastleLoading?.text != null) &&
                        (tvKastleLoading?.text != itemView.context.resources.getString(R.string.scanning_for_locks))
                if (shouldRefreshLockAccess) {
                    openLock()
                    // Registers the lock listener 1000 ms after openLock, on a Handler tied to the
                    // current thread's looper.
                    Handler().postDelayed({
                        addKastleLockListener()
                    }, 1000)
                }
            }
        } else {
            // When the checks fail during DOOR_OPEN_PROGRESS, the row falls back to the key card.
            // In every other state a failed check changes nothing.
            if (KastleHelper.getInstance(itemView.context).getKastleState() == "DOOR_OPEN_PROGRESS") {
                showKastleKeyCard()
            }
        }
    }
}
