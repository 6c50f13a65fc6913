/*
 * Handles sign-in in two steps. The screen first asks only for an email and calls
 * LoginViewModel.checkAuth0 to learn whether that account signs in through Auth0Helper. If it
 * does, the screen runs that helper's login and profile lookup; if not, it shows the password
 * field for a plain email-and-password login. Both routes end in login(), which encrypts the
 * tokens through TokenHelper, writes user and property values to the "loginData" preferences and
 * dataManager, and saves objects to the local database before startApp() picks the next screen.
 * The text-change observers and the button handler share the loggedInViaAuth0 and
 * emailPasswordValid flags, and the error LiveData are observed from onCreate so that failures
 * close the dialogs and re-enable the button.
 */
package com.garlero.riseliving.ui.common.login

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import com.jakewharton.rxbinding2.widget.RxTextView
import com.garlero.riseliving.App
import com.garlero.riseliving.R
import com.garlero.riseliving.gone
import com.garlero.riseliving.visible
import com.garlero.riseliving.interfaces.OnDBDataLoadedListener
import com.garlero.riseliving.models.resident.common.HomeCheckResponse
import com.garlero.riseliving.network.ServerAPI
import com.garlero.riseliving.network.TokenHelper
import com.garlero.riseliving.ui.base.BaseActivityWithBackground
import com.garlero.riseliving.ui.common.auth0.Auth0Helper
import com.garlero.riseliving.ui.common.forgotPassword.ForgotPasswordActivity
import com.garlero.riseliving.ui.common.hello.HelloActivity
import com.garlero.riseliving.ui.common.intro.IntroSliderActivity
import com.garlero.riseliving.ui.common.login.inteface.OnAuth0Result
import com.garlero.riseliving.ui.common.login.viewModel.LoginViewModel
import com.garlero.riseliving.ui.resident.automation.IntegrationHelper
import com.garlero.riseliving.ui.util.ThemeHelper
import com.garlero.riseliving.ui.util.data.BaseServerDataHelper
import com.garlero.riseliving.utils.LocaleHelper
import com.garlero.riseliving.utils.Utils
import com.garlero.riseliving.utils.views.SnackbarUtil

import io.reactivex.observers.DisposableObserver

import javax.inject.Inject

import kotlinx.android.synthetic.main.activity_login.*

import org.jetbrains.anko.internals.AnkoInternals
import org.json.JSONObject

import timber.log.Timber

/**
 * Acts as its own OnDBDataLoadedListener: it is passed to BaseServerDataHelper.getHomeCheckAndSave
 * after login, and its onUserDBDataSaved override is the matching callback.
 */
class LoginActivity : BaseActivityWithBackground(), OnDBDataLoadedListener {

    @Inject
    lateinit var serverAPI: ServerAPI
    /**
     * Obtained in onCreate before any observer is registered; every use below goes through ?. so
     * nothing runs while it is null.
     */
    private var loginViewModel: LoginViewModel? = null
    /**
     * Set only by the text-change observers and the two error helpers; onContentLoadStart sends no
     * request while it is false.
     */
    var emailPasswordValid = false
    /**
     * Shown while a login request or the Auth0Helper sign-in runs; created lazily in initDialog.
     */
    var loginProgressDialog: AlertDialog? = null
    /**
     * Shown only while checkAuth0 waits for the view model's answer about the email.
     */
    var emailCheckProgressDialog: AlertDialog? = null
    /**
     * Keeps the email given to checkAuth0 so that startAuth0Integration can use it after the
     * asynchronous check returns.
     */
    private var email: String = ""

    /**
     * Starts true, so the first tap of the button runs the email check. refreshUiForNormalLogin
     * sets it to false, after which the button submits email and password, and startApp stores the
     * final value in dataManager.
     */
    private var loggedInViaAuth0 = true

    //*************************Lifecycle Methods Start**************************** //
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        loginViewModel = ViewModelProvider(this).get(LoginViewModel::class.java)
        serverAPI = App.appComponent.serverAPI
        initUi()
        // Upgrade preferences and TokenHelper keys are cleared every time this screen is created,
        // before any login can store new tokens.
        dataManager.clearAppUpgradePreferences()
        TokenHelper.removeKeys()
        // The error observers are registered before the auto-login below, so a failure of that
        // first request still closes the dialog and re-enables the button.
        observeLoginError()
        observeCheckAuth0()
        // For auto-login the launching intent sets is_autologin. The screen then switches straight
        // to the password step, fills both fields and calls login with an empty token, but only
        // when both the email and the password extras are present.
        if (intent.getBooleanExtra("is_autologin", false)) {
            refreshUiForNormalLogin()
            intent.getStringExtra("email")?.let {
                // Setting the text fires the email observer registered in initUi, so the fields
                // show their validity marks as if the user had typed.
                etEmail.setText(it)
            }
            intent.getStringExtra("password")?.let {
                etPassword.setText(it)
            }

            intent.getStringExtra("email")?.let { email ->
                intent.getStringExtra("password")?.let { password ->
                    login(email, password, "")
                }
            }
        }
        changeBackground(findViewById(R.id.mainLayout))
        adjustUIForTargets()
    }

    /**
     * Overridden so that every setContentView call also applies the background to mainLayout.
     */
    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        changeBackground(findViewById(R.id.mainLayout))
    }

    override fun onResume() {
        super.onResume()
        // Reports a screen view each time the screen returns to the foreground, not only on first
        // creation.
        sendFirebaseAnalyticsScreenView(analyticsNames.loginActivity)
    }

//*************************Lifecycle Methods End**************************** //

//*************************Application Custom Methods Start**************************** //

    fun initDialog() {
        // Each dialog is built once; the null checks make the repeated calls from initUi and
        // onContentLoadStart no-ops.
        if (loginProgressDialog == null) {
            loginProgressDialog = AlertDialog.Builder(this)
                .setView(R.layout.custom_progress_dialog)
                .create()
            // requestWindowFeature must come before the dialog is shown, which is why it directly
            // follows create().
            loginProgressDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
            loginProgressDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Neither dialog closes on back or on an outside tap; only the request callbacks
            // dismiss them.
            loginProgressDialog?.setCancelable(false)
            loginProgressDialog?.setCanceledOnTouchOutside(false)
        }
        if (emailCheckProgressDialog == null) {
            emailCheckProgressDialog = AlertDialog.Builder(this)
                .setView(R.layout.custom_wait_dialog)
                .create()
            emailCheckProgressDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
            emailCheckProgressDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            emailCheckProgressDialog?.setCancelable(false)
            emailCheckProgressDialog?.setCanceledOnTouchOutside(false)
        }
    }

    /**
     * Switches from the email-only step to the password step. It closes the email-check dialog,
     * resets validity so the button stays inactive until the password passes, and adds password
     * observers.
     */
    fun refreshUiForNormalLogin() {
        emailCheckProgressDialog?.dismiss()
        emailPasswordValid = false
        // With loggedInViaAuth0 false, the email observer in initUi also starts requiring a
        // password of at least three characters.
        loggedInViaAuth0 = false
        btnLogin.text = resources.getString(R.string.login_text)
        clPassword.visibility = View.VISIBLE
        tvForgotPassword.visibility = View.VISIBLE

        // textChanges emits the current text on subscription, and skip(1) drops that emission so
        // an empty field is not flagged before typing. A password is valid at three or more
        // characters, so "ab" fails and "abc" passes.
        val passValid = RxTextView.textChanges(etPassword)
            .skip(1)
            .map { password -> password.length >= 3 }

        // This subscriber decides the button state and needs both checks: "abc" together with an
        // invalid email still leaves the button inactive.
        val disposablePassValid = passValid.subscribeWith(object : DisposableObserver<Boolean>() {
            override fun onError(e: Throwable) {
                Timber.d("Error: " + e.message)
            }

            override fun onComplete() {}
            override fun onNext(isValid: Boolean) {
                emailPasswordValid = isValid && Utils.isEmailAddressValid(etEmail.text.toString())
                if (emailPasswordValid) {
                    btnLogin.isActivated = true
                    btnLogin.background.alpha = 255
                } else {
                    btnLogin.isActivated = false
                }
            }
        })

        // This second subscriber on the same stream only paints the password row: a green line and
        // tick when valid, or the red line, error text and cross from showPasswordValidError
        // otherwise.
        val passValidSub = passValid.subscribe{ isValid ->
                ivPasswordStatusIcon.visible()
            when (isValid) {
                true -> {
                    vPasswordLine.setBackgroundColor(ContextCompat.getColor(this@LoginActivity, android.R.color.holo_green_dark))
                    tvPasswordError.gone()
                    ivPasswordStatusIcon.setImageResource(R.drawable.vector_ic_done)
                    ivPasswordStatusIcon.setColorFilter(ContextCompat.getColor(this@LoginActivity, android.R.color.white))

                }
                else -> {
                    showPasswordValidError()
                }
            }
            }
        // Both subscriptions go to rxAddSubscription so they are disposed together with the
        // screen's other subscriptions.
        rxAddSubscription(passValidSub)
        rxAddSubscription(disposablePassValid)
    }

    /**
     * Sets up the email-only first step: the password field and forgot-password link are hidden,
     * the button says continue, and the email observers are registered.
     */
    override fun initUi() {
        clPassword.visibility = View.GONE
        tvForgotPassword.visibility = View.GONE
        btnLogin.text = resources.getString(R.string.common_continue)

        tvForgotPassword.setOnClickListener {
            // The email typed so far is passed to ForgotPasswordActivity under the "email" extra.
            AnkoInternals.internalStartActivity(this, ForgotPasswordActivity::class.java, arrayOf("email" to etEmail.text.toString()))
        }

        ivBack.setOnClickListener {
            onBackPressed()
        }

        // A long press on the title opens HelloActivity directly; returning true consumes the long
        // click.
        tvTitle.setOnLongClickListener {
            AnkoInternals.internalStartActivity(this, HelloActivity::class.java, emptyArray())
            true
        }

        // The button starts inactive but stays clickable; onContentLoadStart checks
        // emailPasswordValid and shows an alert when it is false.
        btnLogin.isActivated = false
        btnLogin.setOnClickListener {
            onContentLoadStart()
        }

        // As with the password stream, skip(1) keeps the initial empty text from being validated.
        val emailValid = RxTextView.textChanges(etEmail)
            .skip(1)
            .map { email -> Utils.isEmailAddressValid(email.toString()) }

        val disposableEmailValid = emailValid.subscribeWith(object : DisposableObserver<Boolean>() {
            override fun onError(e: Throwable) {}

            override fun onComplete() {}
            override fun onNext(isValid: Boolean) {
                // While loggedInViaAuth0 is true, only the email has to be valid. After the switch
                // the password also needs at least three characters, so a valid email with the
                // password "ab" keeps the button inactive.
                emailPasswordValid = isValid && (loggedInViaAuth0 || etPassword.text.length >= 3)
                if (emailPasswordValid) {
                    btnLogin.isActivated = true
                    btnLogin.background.alpha = 255
                } else {
                    btnLogin.isActivated = false
                }
            }
        })

        // Paints the email row only; the observer above decides the button state.
        val emailValidSub = emailValid.subscribe{ isEmailValid ->
            ivEmailStatusIcon.visible()
            when (isEmailValid) {
                true -> {
                    vEmailLine.setBackgroundColor(ContextCompat.getColor(this@LoginActivity, android.R.color.holo_green_dark))
                    tvEmailError.gone()
                    ivEmailStatusIcon.setImageResource(R.drawable.vector_ic_done)
                    ivEmailStatusIcon.setColorFilter(ContextCompat.getColor(this@LoginActivity, android.R.color.white))
                }
                else -> {
                    showEmailValidError()
                }
            }
        }
        rxAddSubscription(emailValidSub)
        rxAddSubscription(disposableEmailValid)

        setBackGround()
        // The dialogs are created here so they exist before any request can start.
        initDialog()
    }

    /**
     * Used by the email observer and by server field errors from observeLoginError. It also clears
     * emailPasswordValid, so the button cannot submit until the email is edited into a valid form.
     */
    private fun showEmailValidError() {
        btnLogin.isActivated = false
        emailPasswordValid = false
        vEmailLine.setBackgroundColor(ContextCompat.getColor(this@LoginActivity, android.R.color.holo_red_dark))
        tvEmailError.visible()
        ivEmailStatusIcon.setImageResource(R.drawable.ic_close_white)
        ivEmailStatusIcon.setColorFilter(ContextCompat.getColor(this@LoginActivity, android.R.color.holo_red_dark))

    }

    /**
     * The password counterpart of showEmailValidError, used by the password observer and by a
     * server "password" field error.
     */
    private fun showPasswordValidError() {
        btnLogin.isActivated = false
        emailPasswordValid = false
        vPasswordLine.setBackgroundColor(ContextCompat.getColor(this@LoginActivity, android.R.color.holo_red_dark))
        tvPasswordError.visible()
        ivPasswordStatusIcon.setImageResource(R.drawable.ic_close_white)
        ivPasswordStatusIcon.setColorFilter(ContextCompat.getColor(this@LoginActivity, android.R.color.holo_red_dark))
    }

    /**
     * Reports login failures. Every emission first re-enables the button and closes the login
     * dialog, then chooses how to show the error.
     */
    private fun observeLoginError() {
        loginViewModel?.loginError?.observe(this) { model ->
            btnLogin.isEnabled = true
            loginProgressDialog?.dismiss()
            if (model != null) {
                val errorMsg = model.msg
                // Precedence: a code together with a store URL goes to
                // checkLoginAndValidateSettingsStatus; otherwise a non-empty msg is shown in a
                // snackbar. Only when both are missing is errorResponse parsed as JSON for
                // per-field messages.
                if (!model.code.isNullOrEmpty() && !model.playStoreUrl.isNullOrEmpty()) {
                    model.playStoreUrl?.let { BaseServerDataHelper.checkLoginAndValidateSettingsStatus(this, model.code, errorMsg, it) }
                }

                else if (!model.msg.isNullOrEmpty()) {
                    showSnackBarMessage(model.msg.toString())
                } else {
                    model.errorResponse?.let {  responseString ->
                        val jsonObject = JSONObject(responseString)
                        // optString returns an empty string for a missing key, so each field error
                        // appears only when the response names that field. Both the email and the
                        // password error can apply to the same response.
                        val emailError = jsonObject.optString("email")
                        if (emailError.isNotEmpty()){
                            showEmailValidError()
                            showSnackBarMessage(emailError)
                        }
                       val passwordError = jsonObject.optString("password")
                        if (passwordError.isNotEmpty()){
                            showPasswordValidError()
                            showSnackBarMessage(passwordError)
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports failures of the email check. A server message is only shown, while a failure with no
     * message also falls back to the password step so the user can still sign in.
     */
    private fun observeCheckAuth0() {
        loginViewModel?.auth0Error?.observe(this) { model ->
            btnLogin.isEnabled = true
            emailCheckProgressDialog?.dismiss()
            if (model != null) {
                if (!model.msg.isNullOrEmpty()) {
                    showSnackBarMessage(model.msg.toString())
                }else {
                    showSnackBarMessage(resources.getString(R.string.text_auth0_login_failed))
                    refreshUiForNormalLogin()
                }
            }
        }
    }

    /**
     * Sends the login request and, when a response arrives, stores everything the rest of the app
     * reads. On the password route token is empty; on the Auth0Helper route it holds the
     * credentials string and password is empty instead.
     */
    private fun login(email: String, password: String, token: String) {
        btnLogin.isEnabled = false
        loginProgressDialog?.show()
        loginViewModel?.loginUser(email, password, token)?.observe(this) { loginResponse ->
            try {
                // set tag in datadog for the user's email
                (application as? App)?.plantDatadogLogger(loginResponse.userData?.email)

                // encrypt and save the tokens
                loginResponse.userData?.let {
                    // Each token is encrypted only when it is non-empty; the refresh token is
                    // passed with false as the second argument to TokenHelper.encryptData.
                    it.authToken?.let { authToken -> if (authToken.isNotEmpty()) TokenHelper.encryptData(authToken) }
                    it.refreshToken?.let { refreshToken -> if (refreshToken.isNotEmpty()) TokenHelper.encryptData(refreshToken, false) }
                    // The tokens are blanked after encryption, so the userData object saved to the
                    // database at the end of this block carries no token strings.
                    it.authToken = ""
                    it.refreshToken = ""
                }
                // sync all the property data to local db
                loginResponse.propertyData?.let { dbHelper.saveObjectToDBAsync(it) }
                // save auth token expiration time for extending it.
                loginResponse.userData?.authTokenExpiresAt?.let { dataManager.setAuthBearerTokenExpirationTime(it) }

                // All values below go into the "loginData" preferences through one editor. Each
                // optional field is written only when the response contains it, so a missing field
                // leaves any value already stored under that key untouched.
                val sharedPref = applicationContext.getSharedPreferences("loginData", Context.MODE_PRIVATE)
                val editor = sharedPref.edit()
                editor.putBoolean("isActive", true)
                // login_lifestart is written only when dataManager.loginLifeStart is null or
                // empty, so a later login with another email does not overwrite it.
                if (dataManager.loginLifeStart.isNullOrEmpty()) {
                    editor.putString("login_lifestart", email)
                }
                // The password passed to this method is stored through TokenHelper.encrypt rather
                // than as typed.
                editor.putString("password", TokenHelper.encrypt(password))
                loginResponse.deviceData?.appType?.let { editor.putString("app_type_string", it) }
                loginResponse.deviceData?.endpointId?.let { editor.putString("endPointID", it) }
                loginResponse.userData?.token?.let { editor.putString("token", it) }
                loginResponse.userData?.isResidentAllowedInKiosk?.let { editor.putBoolean("IS_RESIDENT_ALLOWED_IN_KIOSK", it) }
                loginResponse.propertyData?.id?.let { editor.putString("property_id", it) }
                loginResponse.propertyData?.name?.let { editor.putString("property_name", it) }
                loginResponse.propertyData?.timezone?.let { editor.putString("property_timezone", it) }
                loginResponse.propertyData?.propertyImg?.let { editor.putString("property_img", it) }
                loginResponse.propertyData?.marketplaceKeepalive?.let { editor.putInt("marketplace_keepalive", it) }
                loginResponse.propertyData?.phoneNo?.let { editor.putString("property_phone_number", it) }
                loginResponse.propertyData?.isUserIntegratedProperty?.let { editor.putBoolean("is_user_integrated_property", it) }
                loginResponse.propertyData?.showPermissionToEnterVisitor?.let { editor.putBoolean("isPermissionToEnterVisitor", it) }
                loginResponse.propertyData?.showLedgerToResident?.let { editor.putBoolean("isLedgerBalaceVisible", it) }
                loginResponse.propertyData?.enableCallForVisitor?.let { editor.putBoolean("property_enable_call_for_visitor_phone", it) }
                loginResponse.propertyData?.enableCallForVisitorVideo?.let { editor.putBoolean("property_enable_call_for_visitor_video", it) }
                loginResponse.propertyData?.enableAssignmentValetAssociation?.let { editor.putBoolean("enable_assignment_valet_association", it) }
                loginResponse.propertyData?.valetAssignmentValetCategoryId?.let { editor.putString("valet_assignment_category_id", it) }
                loginResponse.userData?.id?.let { editor.putString("users_id", it) }
                loginResponse.userData?.staffRolesId?.let { editor.putString("staff_roles_id", it) }
                loginResponse.userData?.unit?.id?.let { editor.putString("units_id", it) }
                loginResponse.userData?.unit?.unitNumber?.let { editor.putString("unit_number", it) }
                loginResponse.userData?.unit?.isDefaultUnit?.let { editor.putBoolean("isDefaultUnit", it) }
                loginResponse.userData?.residentRolesId?.let { editor.putString("resident_roles_id", it) }
                loginResponse.userData?.availableForChat?.let { editor.putBoolean("available_for_chat", it) }
                loginResponse.userData?.availableForGroupChat?.let { editor.putBoolean("available_for_group_chat", it) }
                loginResponse.userData?.enableCallForVisitor?.let { editor.putBoolean("user_enable_call_for_visitor_phone", it)}
                loginResponse.userData?.enableCallForVisitorVideo?.let { editor.putBoolean("user_enable_call_for_visitor_video", it)}
                loginResponse.userData?.profileImg?.let { editor.putString("avatar", it) }
                // These two values go to App.dataManager rather than to the editor.
                loginResponse.userData?.dwollaCustomerId?.let { App.dataManager.setDwollaCustomerId(it) }
                loginResponse.userData?.isPaymentTermsAndConditionsAccepted?.let { App.dataManager.setIsPaymentTermsAndConditionsAccepted(it) }
                loginResponse.userData?.firstname?.let { editor.putString("firstname", it) }
                loginResponse.userData?.lastname?.let { editor.putString("lastname", it) }
                loginResponse.userData?.userTypeId?.let { editor.putString("user_type_id", it) }
                loginResponse.userData?.profileImg?.let { editor.putString("profile_img", it) }
                loginResponse.userData?.phoneNo?.let { editor.putString("phone_no", it) }
                loginResponse.propertyData?.colour?.let { editor.putString("colour", it) }
                loginResponse.userData?.email?.let { editor.putString("email", it) }
                loginResponse.propertyData?.paymentUrl?.let { editor.putString("payment_url", it) }
                loginResponse.propertyData?.isCustomPaymentUrl?.let { editor.putBoolean("is_custom_payment_url", it) }
                loginResponse.propertyData?.isCompleteWorkOrderEnabled?.let { editor.putBoolean("isCompleteWorkOrderEnabled", it) }
                // uuid is put unconditionally, unlike the null-checked fields around it.
                editor.putString("uuid", loginResponse.uuid)
                loginResponse.propertyData?.isBeaconEnabled?.let { editor.putBoolean("IS_BEACON_ENABLED", it) }
                loginResponse.userData?.packagesPinCode?.let { editor.putString("packagePinCode", it) }
                // apply writes to disk in the background but updates the in-memory preferences at
                // once, so code after this line reads the new values from the same preferences.
                editor.apply()
                // This activity is passed as the final argument, the OnDBDataLoadedListener whose
                // onUserDBDataSaved override runs the integration check and base data load.
                BaseServerDataHelper.getHomeCheckAndSave(applicationContext, false, null, dataManager, this)

                loginResponse.userData?.saltoUser?.let { dataManager.setSaltoUserRegistered(it.isSaltoUser) }
                loginResponse.userData?.saltoUser?.let { dataManager.setSaltoLoginRequired(it.isSaltoLoginRequired) }
                loginResponse.userData?.saltoUser?.email?.let { dataManager.setSaltoUserEmailId(it) }
                loginResponse.userData?.saltoSvnUser?.let { dataManager.setSaltoSvnUser(it.isSaltoUser) }
                // The isOpenPathUser flag is stored only for residents of a property with
                // isOpenPathProperty true. kastleUserGuid follows the same resident-and-enabled
                // rule, while hasAccessProfile is stored whenever kastleProperty is present.
                if(loginResponse.propertyData?.isOpenPathProperty == true && dataManager.isResident()){
                    loginResponse.userData?.isOpenPathUser?.let { dataManager.setOpenPathUserRegister(it) }
                }
                loginResponse.userData?.isTenantAdmin?.let { dataManager.setTenantAdmin(it) }

                if(loginResponse.propertyData?.kastleProperty?.enabled == true && App.dataManager.isResident()){
                    loginResponse.userData?.kastleProperty?.kastleUserGuid?.let { App.dataManager.setKastleUserGUID(it) }
                }
                loginResponse.userData?.kastleProperty?.let { dataManager.setHasKastleAccessProfile(it.hasAccessProfile) }
                loginResponse.userData?.userLocale?.let { dataManager.setUserLocale(it) }
                loginResponse.propertyData?.propertyManagerLocale?.let { dataManager.setPropertyManagerLocale(it) }
                // Theme and locale are applied after the locale setters above, so dataManager
                // already holds the new user and property locales when it is passed to
                // setAppLocale.
                ThemeHelper.saveAppTheme(false, applicationContext, loginResponse.propertyData?.appTheme, dataManager)
                LocaleHelper.setAppLocale(dataManager)

                // startApp runs only from the save callback, after the user object is in the
                // database, so the next screen starts only after that write has finished.
                loginResponse.userData?.let { userData ->
                        dbHelper.saveObjectToDBAsync(userData, object : OnDBDataLoadedListener{
                        override fun onDBDataSaved() {
                            startApp()
                        }
                    }) }
            } catch (e: Exception) {
                // Any exception while storing the response closes the dialog and re-enables the
                // button so the user can try again; no message is shown to the user.
                Timber.d("Login Exception " + e.message)
                e.printStackTrace()
                loginProgressDialog?.dismiss()
                btnLogin.isEnabled = true
            }
        }
    }

    /**
     * The first-step request: it disables the button, remembers the email and asks the view model
     * whether this account uses Auth0Helper sign-in.
     */
    private fun checkAuth0(email: String) {
        btnLogin.isEnabled = false
        this.email = email
        emailCheckProgressDialog?.show()

        loginViewModel?.checkAuth0(email, "login")?.observe(this) { auth0Response ->
            emailCheckProgressDialog?.dismiss()
            try {
                // When isAuth0Enabled is true, any client id is stored before
                // startAuth0Integration runs. When it is false, the button is re-enabled and the
                // password step appears, so the user must type a password and tap again.
                auth0Response.auth0Data?.isAuth0Enabled?.let {
                    if (it) {
                        auth0Response.auth0Data?.configData?.clientId?.let {clientId ->
                            dataManager.setAuth0ClientId(clientId)
                        }
                        startAuth0Integration()
                    } else {
                        btnLogin.isEnabled = true
                        refreshUiForNormalLogin()
                    }
                }
            } catch (e: Exception) {
                emailCheckProgressDialog?.dismiss()
                btnLogin.isEnabled = true
                e.printStackTrace()
            }
        }
    }

    /**
     * Replaces the email-check dialog with the login dialog and starts the Auth0Helper sign-in for
     * the stored email.
     */
    private fun startAuth0Integration() {
        emailCheckProgressDialog?.dismiss()
        loginProgressDialog?.show()
        val auth0Helper = Auth0Helper.getInstance(this)
        auth0Helper.initAuth0Helper(dataManager)
        auth0Helper.login(email, object : OnAuth0Result {
            override fun onAuth0Result(
                    credentialsResult: String?,
                    message: String?
            ) {

                // An empty message means success: a non-null credentials string moves on to
                // getProfile, while a null one shows a generic error. Any other message is shown
                // as it is. Every failure re-enables the button and falls back to the password
                // step.
                if ("" == message) {
                    loginProgressDialog?.dismiss()
                    if (credentialsResult != null) {
                        getProfile(credentialsResult)
                    } else {
                        SnackbarUtil.displaySnackbar(
                            btnLogin,
                            resources.getString(R.string.common_something_went_wrong)
                        )
                        btnLogin.isEnabled = true
                        refreshUiForNormalLogin()
                    }
                } else {
                    loginProgressDialog?.dismiss()
                    Timber.d("LoginActivity Auth0 login failed $message")
                    SnackbarUtil.displaySnackbar(btnLogin, message)
                    btnLogin.isEnabled = true
                    refreshUiForNormalLogin()
                }
            }
        })
    }

    /**
     * Looks up the profile for the credentials from the sign-in. On success, login receives the
     * profile string as the email, an empty password and the credentials as the token, so the same
     * storage path as the password route follows.
     */
    private fun getProfile(credentialsResult: String) {
        val auth0Helper = Auth0Helper.getInstance(this)
        auth0Helper.initAuth0Helper(dataManager)
        auth0Helper.getProfile(credentialsResult, object : OnAuth0Result {
            override fun onAuth0Result(prof: String?, message: String?) {
                if ("" == message) {
                    if (prof != null) {
                        login(prof, "", credentialsResult)

                    } else {
                        SnackbarUtil.displaySnackbar(
                            btnLogin,
                            resources.getString(R.string.common_something_went_wrong)
                        )
                        btnLogin.isEnabled = true
                        refreshUiForNormalLogin()
                    }
                } else {
                    loginProgressDialog?.dismiss()
                    Timber.d("LoginActivity getprofile failed $message")
                    SnackbarUtil.displaySnackbar(btnLogin, message)
                    btnLogin.isEnabled = true
                    refreshUiForNormalLogin()
                }
            }
        })
    }

    /*functions from activity start here*/
     fun startApp() {
        // Called once the user object has been saved. It picks the next screen from
        // dataManager.userType, then finishes this activity so that back does not return to the
        // login form.
        try {
            loginProgressDialog?.dismiss()
            val userTypeId = dataManager.userType
            // userType "4" takes the staff branch. A value that is not a number makes toInt throw,
            // and the catch below swallows it, leaving this screen open.
            if (userTypeId != null && userTypeId.toInt() == 4) {
                /*
                 * Staff user: show the intro slider unless the build is for one of the
                 * listed properties or the app was opened from a deep link with data.
                 */
                val isBurbank = "propertyAlpha" == "propertyBravo"
                val isSterling = "propertyAlpha" == "propertyCharlie"
                val isCw = "propertyAlpha" == "propertyDelta"

                // In the staff branch the intro slider opens unless one of the three flags is
                // true, or the intent arrived with DEEP_LINK_REDIRECTED set and a data URI; only
                // then does HelloActivity receive the link.
                if (!isBurbank && !isSterling && !isCw &&
                    (intent == null ||!intent.getBooleanExtra("DEEP_LINK_REDIRECTED", false) || intent.data == null))
                {
                    AnkoInternals.internalStartActivity(this, IntroSliderActivity::class.java, emptyArray<Pair<String,Any>>())
                } else {
                    // start as Staff/Vendor.
                    var hello = Intent(this, HelloActivity::class.java)
                     // The deep-link URI and flag are forwarded, and SKIP_UPGRADE_CHECK is set for
                     // HelloActivity.
                     hello.data = intent?.data

                    hello.putExtra("SKIP_UPGRADE_CHECK",true)
                    hello.putExtra("DEEP_LINK_REDIRECTED", intent.getBooleanExtra("DEEP_LINK_REDIRECTED", false))
                    startActivity(hello)
                }

            } else {
                // Every other user type, including a null one, goes straight to HelloActivity.
                AnkoInternals.internalStartActivity(this, HelloActivity::class.java, emptyArray<Pair<String, Any>>())
            }
            // Records which route completed the login: the value is true only if the password step
            // was never shown.
            dataManager.setLoggedInViaAuth0(loggedInViaAuth0)
            finish()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Gives both input fields white text and a lighter hint colour.
     */
    private fun adjustUIForTargets() {
        etEmail.setTextColor(ContextCompat.getColor(applicationContext, R.color.white))
        etEmail.setHintTextColor(ContextCompat.getColor(applicationContext, R.color.whiteActive))

        etPassword.setTextColor(ContextCompat.getColor(applicationContext, R.color.white))
        etPassword.setHintTextColor(ContextCompat.getColor(applicationContext, R.color.whiteActive))
    }


    /**
     * Runs on every button tap. It makes sure the dialogs exist, hides the keyboard and, when
     * connected, sends either the email check or the password login depending on loggedInViaAuth0.
     * An invalid form shows the field-validator alert instead.
     */
    override fun onContentLoadStart() {
        initDialog()
        hideKeyboard()
        if (super.checkConnection()) {
            if (emailPasswordValid) {
                if(loggedInViaAuth0) {
                    checkAuth0(etEmail.text.toString())
                }else{
                    login(etEmail.text.toString(), etPassword.text.toString(), "")
                }
            } else {
                val message = resources.getString(R.string.common_field_validator)
                val title = resources.getString(R.string.common_alert)
                showDialogAlert(message, title)
            }
        }
    }

    /**
     * Receives the home-check response, starts the previous-user integration check and loads base
     * server data into the database with this activity as context.
     */
    override fun onUserDBDataSaved(homeCheckUserResponse: HomeCheckResponse) {
        /* Create Instance of Integration Helper */
        IntegrationHelper.getInstance(baseContext).checkPreviousUserIntegration()
        App.baseServerDataHelper.loadBaseInfoFromServerAndSaveToDB(this, dataManager, dbHelper)
    }
}
