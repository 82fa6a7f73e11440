/*
 * Ties the printer bridge to the activity lifecycle: channelHandler exists from construction,
 * printerBridge only after onCreate (reading it earlier throws), and onDestroy closes the bridge
 * before calling super.
 */
package com.example.pandapos_self_service

import android.app.Activity
import android.os.Bundle
import app.printing.PrinterChannelHandler
import app.printing.UsbPrinterBridge

class MainActivity : Activity() {
    lateinit var printerBridge: UsbPrinterBridge
    val channelHandler = PrinterChannelHandler(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        printerBridge = UsbPrinterBridge(this)
    }

    override fun onDestroy() {
        printerBridge.close()
        super.onDestroy()
    }
}
