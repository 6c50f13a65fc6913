package com.garlero.riseliving.ui.common.login.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.garlero.riseliving.App
import com.garlero.riseliving.BuildConfig
import com.garlero.riseliving.models.common.Auth0Response
import com.garlero.riseliving.models.common.LoginResponse
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import retrofit2.HttpException

/** An error answer: msg, code and play_store_url from its JSON body, the whole body as errorResponse. */
class ErrorModel(val msg: String?, val code: String?, val playStoreUrl: String?, val errorResponse: String?)

class LoginViewModel : ViewModel() {
    val loginError = MutableLiveData<ErrorModel>()
    val auth0Error = MutableLiveData<ErrorModel>()
    private val subscriptions = CompositeDisposable()

    fun loginUser(email: String, password: String, token: String): LiveData<LoginResponse> =
        request(App.appComponent.serverAPI.login(email, password, token, BuildConfig.VERSION_CODE), loginError)

    fun checkAuth0(email: String, type: String): LiveData<Auth0Response> =
        request(App.appComponent.serverAPI.checkAuth0(email, type), auth0Error)

    private fun <T : Any> request(call: Observable<T>, error: MutableLiveData<ErrorModel>): LiveData<T> {
        val result = MutableLiveData<T>()
        subscriptions.add(call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ result.value = it }) {
            val body = (it as? HttpException)?.response()?.errorBody()?.string()
            val json = runCatching { JSONObject(body!!) }.getOrNull()
            error.value = ErrorModel(json?.optString("msg") ?: it.message, json?.optString("code"), json?.optString("play_store_url"), body)
        })
        return result
    }

    override fun onCleared() = subscriptions.clear()
}
