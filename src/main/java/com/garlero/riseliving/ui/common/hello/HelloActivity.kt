package com.garlero.riseliving.ui.common.hello

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.garlero.riseliving.App
import com.garlero.riseliving.R
import com.garlero.riseliving.ui.common.login.LoginActivity
import com.garlero.riseliving.ui.resident.automation.kastle.holder.KastleViewHolder
import com.garlero.riseliving.ui.resident.automation.kastle.viewModel.KastleViewModel
import com.garlero.riseliving.ui.resident.automation.ui.viewModel.MkaViewModel
import com.garlero.riseliving.utils.BaseUtil

class HelloActivity : AppCompatActivity() {
    private lateinit var kastleViewModel: KastleViewModel
    private lateinit var mkaViewModel: MkaViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (App.dataManager.isActive != true) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_hello)
        kastleViewModel = ViewModelProvider(this)[KastleViewModel::class.java]
        mkaViewModel = ViewModelProvider(this)[MkaViewModel::class.java]
        findViewById<RecyclerView>(R.id.rvKeys).adapter = KeyCardAdapter()
        if (ContextCompat.checkSelfPermission(this, BaseUtil.locationPermission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(BaseUtil.locationPermission), 1)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        kastleViewModel.observeOnKastlePermissionResult().postValue(granted)
        mkaViewModel.observeOnBluetoothLocationPermission().postValue(granted)
    }

    private inner class KeyCardAdapter : RecyclerView.Adapter<KastleViewHolder>() {
        override fun getItemCount() = 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = KastleViewHolder(
            layoutInflater.inflate(R.layout.item_kastle, parent, false), App.dataManager, kastleViewModel, mkaViewModel, this@HelloActivity
        )

        override fun onBindViewHolder(holder: KastleViewHolder, position: Int) = holder.setKeyCardNumber(position)
    }
}
