package com.garlero.riseliving.ui.resident.visitors.kiosk.videoCall.call

import androidx.appcompat.app.AppCompatActivity

class CallActivity : AppCompatActivity()
