package com.garlero.riseliving.ui.common.login.inteface

interface OnAuth0Result {
    fun onAuth0Result(credentialsResult: String?, message: String?)
}
