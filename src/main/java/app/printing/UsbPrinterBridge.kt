/*
 * Finds a receipt printer on an Android device and sends ESC/POS tickets to it, either through USB
 * host or through a serial device file. diagnose chooses a backend. It can reuse a stored USB
 * target or serial path, or it scans USB devices, asks for permission when needed and sends the
 * init command as a probe, then falls back to the configured serial paths. printVoucher and
 * printTicket turn call arguments into a job and route it through printUsb or printSerial. They
 * re-run diagnose when no backend is cached and queue the job while USB permission is pending.
 * activeUsbTarget, serialPath, pendingPermissionDevice, status and the bounded log list are
 * mutable state shared by these paths, and close releases the receiver and fails queued jobs.
 */
package app.printing

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Holds a Context for system services, assets and receiver registration; close should be called so
 * the permission receiver is unregistered and queued jobs receive a failure result.
 */
class UsbPrinterBridge(private val context: Context) : Closeable {
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private val logTimeFormat = SimpleDateFormat("", Locale.US)
    @JvmField val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.US)
    @JvmField val stampFormat = SimpleDateFormat("HH:mm:ss", Locale.US)
    /**
     * Rolling buffer of timestamped messages kept by log; every status snapshot and every result
     * map carries a copy of it.
     */
    private val logs = mutableListOf<String>()
    /**
     * Print jobs waiting for USB permission, each paired with the callback that still needs an
     * answer; failPendingJobs empties it and reports each job as failed.
     */
    @JvmField val pendingJobs = ArrayList<PendingPrintJob>()
    /**
     * Placeholder status that lasts only until init calls updateStatus.
     */
    private var status = PrinterPreparationResult(
        false,
        "none",
        "Esperando diagnostico de impresora.",
        null,
        listOf("Esperando diagnostico de impresora."),
    )
    /**
     * Set by diagnose only after the init command succeeds on the device. It is cleared when the
     * device disappears, cannot be opened or a write fails, so the next print runs diagnose again.
     */
    @JvmField var activeUsbTarget: UsbPrinterTarget? = null
    /**
     * Name of the device whose permission request is outstanding; it blocks duplicate requests and
     * makes diagnose(false) report a waiting USB backend without rescanning.
     */
    @JvmField var pendingPermissionDevice: String? = null
    /**
     * Serial device path that last accepted a write; cleared when the file no longer exists or a
     * write throws.
     */
    private var serialPath: String? = null
    private var receiverRegistered = false
    /**
     * Receiver for the permission broadcast action; registered in init and unregistered in close.
     */
    private val permissionReceiver = UsbPermissionReceiver(0, this)
    /**
     * Declared above init because property initializers run in order and init logs the loaded
     * profile and port counts.
     */
    private val config = loadConfig(context)

    /**
     * Registers for the app's permission action so the broadcast sent after a permission request
     * is delivered to permissionReceiver. logs and config are declared above because log and the
     * config summary need them here.
     */
    init {
        if (!receiverRegistered) {
            val filter = IntentFilter("com.example.pandapos_self_service.USB_PRINTER_PERMISSION")
            // From Android 13 a runtime receiver has to state whether it is exported, so the
            // helper is used there and older releases take the plain call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                AndroidViewHelper.registerNotExportedReceiver(context, permissionReceiver, filter)
            } else {
                @Suppress("DEPRECATION")
                context.registerReceiver(permissionReceiver, filter)
            }
            receiverRegistered = true
            log("Receiver de permiso USB registrado.")
        }
        log("Bridge de impresion inicializado.")
        log(
            "Configuracion de impresora cargada: usbProfiles=${config.usbPrinterProfiles.size} " +
                "serialPorts=${config.serialPorts.joinToString()}.",
        )
        updateStatus(ready = false, backend = "none", message = "Iniciando busqueda de impresoras disponibles.", devicePath = null)
    }

    /**
     * Returns the chosen backend as a status and stores it as well. With refreshUsb false, the
     * cached state is tried first: the stored USB target is re-initialized, the stored serial file
     * is only checked for existence, and a pending permission returns a not-ready USB status. With
     * true, those shortcuts are skipped and the full USB scan runs.
     */
    fun diagnose(refreshUsb: Boolean): PrinterPreparationResult {
        log("Iniciando diagnostico de impresora. forceRefresh=$refreshUsb")
        if (!refreshUsb) {
            activeUsbTarget?.let { storedTarget ->
                log("Se validara el backend USB previamente detectado: ${storedTarget.deviceName}.")
                if (initializeUsb(storedTarget)) {
                    return updateStatus(
                        ready = true,
                        backend = "usb",
                        message = "Impresora USB lista para usar.",
                        devicePath = storedTarget.deviceName,
                    )
                }
                // Forget the target so the scan below can settle on another device.
                activeUsbTarget = null
                log("El backend USB almacenado ya no pudo inicializarse.")
            }

            serialPath?.let { path ->
                val file = File(path)
                // Only existence is checked here; unlike the serial scan further down, no bytes
                // are written.
                if (file.exists()) {
                    return updateStatus(
                        ready = true,
                        backend = "serial",
                        message = "Impresora serial lista para usar en $path.",
                        devicePath = path,
                    )
                }
                serialPath = null
                log("El backend serial almacenado ya no existe en el sistema.")
            }

            // Rescanning would only find the same device again, so the caller gets a not-ready USB
            // status, and printTicket turns that status into a queued job.
            if (pendingPermissionDevice != null) {
                return updateStatus(
                    ready = false,
                    backend = "usb",
                    message = "Impresora USB detectada. Esperando permiso del sistema.",
                    devicePath = pendingPermissionDevice,
                )
            }
        }

        // Solo un paquete inexistente cuenta como ausencia; cualquier otro error se trata como instalado.
        val packageLookupError = runCatching { context.packageManager.getPackageInfo("", 0) }.exceptionOrNull()
        if (packageLookupError !is PackageManager.NameNotFoundException) {
            log("Se detecto el paquete Sunmi/Woyou instalado.")
            log("El soporte Sunmi requiere integrar el AIDL woyou.aidlservice.jiuiv5.IWoyouService; se continua con USB/serial.")
        } else {
            log("No se detecto el paquete Sunmi/Woyou.")
        }

        // UsbPrinterComparator sets the scan order, and the first device that yields a usable,
        // permitted and initialized target decides the result.
        val devices = usbManager.deviceList.values.sortedWith(UsbPrinterComparator(this))
        log("USB host reporta ${devices.size} dispositivo(s) conectado(s).")
        if (devices.isEmpty()) {
            log("No se encontraron dispositivos USB conectados.")
        }
        for (device in devices) {
            // This vendor and product pair is skipped even if it exposes a bulk OUT endpoint.
            if (device.vendorId == PAX_IM30_VENDOR_ID && device.productId == PAX_IM30_PRODUCT_ID) {
                log("El dispositivo ${device.deviceName} corresponde al POS Transbank PAX IM30 y no se usara como impresora.")
                continue
            }

            // Only logs how the device matched; findBulkOutCandidate makes the actual interface
            // choice.
            findKnownProfile(device)?.let { known ->
                log("El dispositivo ${device.deviceName} coincide exactamente con el perfil soportado ${known.label} (${known.vendorId}:${known.productId}).")
            } ?: if (isPrinterClassDevice(device)) {
                log("El dispositivo ${device.deviceName} se priorizara por ser clase impresora USB.")
            } else {
                log("El dispositivo ${device.deviceName} solo se evaluara como fallback USB generico.")
            }

            log(
                "USB device ${device.deviceName}: vendor=${device.vendorId} product=${device.productId} " +
                    "class=${device.deviceClass} subclass=${device.deviceSubclass} protocol=${device.deviceProtocol} " +
                    "interfaces=${device.interfaceCount}",
            )
            // Dumps every interface and endpoint to the log for diagnosis in the field; nothing in
            // this loop affects selection.
            for (index in 0 until device.interfaceCount) {
                val usbInterface = device.getInterface(index)
                log(
                    "  interface[$index]: class=${usbInterface.interfaceClass} " +
                        "subclass=${usbInterface.interfaceSubclass} protocol=${usbInterface.interfaceProtocol} " +
                        "endpoints=${usbInterface.endpointCount}",
                )
                for (endpointIndex in 0 until usbInterface.endpointCount) {
                    val endpoint = usbInterface.getEndpoint(endpointIndex)
                    val transferType = when (endpoint.type) {
                        UsbConstants.USB_ENDPOINT_XFER_BULK -> "bulk"
                        UsbConstants.USB_ENDPOINT_XFER_CONTROL -> "control"
                        UsbConstants.USB_ENDPOINT_XFER_INT -> "interrupt"
                        UsbConstants.USB_ENDPOINT_XFER_ISOC -> "isoc"
                        else -> "type=${endpoint.type}"
                    }
                    val direction = when (endpoint.direction) {
                        UsbConstants.USB_DIR_IN -> ""
                        UsbConstants.USB_DIR_OUT -> "out"
                        else -> "direction=${endpoint.direction}"
                    }
                    log(
                        "    endpoint[$endpointIndex]: type=$transferType direction=$direction " +
                            "address=${endpoint.address} maxPacket=${endpoint.maxPacketSize}",
                    )
                }
            }

            // Without a bulk OUT endpoint there is nowhere to write ESC/POS bytes, so the device
            // is skipped.
            val usbTarget = findBulkOutCandidate(device)
            if (usbTarget == null) {
                log("El dispositivo ${device.deviceName} no expone un endpoint bulk OUT utilizable para ESC/POS.")
                continue
            }
            log(
                "Se encontro un candidato USB en ${device.deviceName} interface=${usbTarget.interfaceIndex} " +
                    "endpoint=${usbTarget.outEndpointIndex}",
            )
            // The scan stops at the first candidate that lacks permission. A request is issued,
            // and the not-ready result lets printTicket queue jobs instead of trying later
            // devices.
            if (!usbManager.hasPermission(device)) {
                log("Android todavia no concede permiso para usar ${device.deviceName}.")
                requestUsbPermission(device)
                return updateStatus(
                    ready = false,
                    backend = "usb",
                    message = "Impresora USB detectada. Solicitando permiso del sistema para usarla.",
                    devicePath = device.deviceName,
                )
            }

            // On success the target is cached for printTicket and any pending-permission marker is
            // cleared; on failure the loop moves on to the next device.
            if (initializeUsb(usbTarget)) {
                activeUsbTarget = usbTarget
                pendingPermissionDevice = null
                log("La impresora USB respondio correctamente al comando de inicializacion.")
                return updateStatus(
                    ready = true,
                    backend = "usb",
                    message = "Impresora USB lista para usar en ${device.deviceName}.",
                    devicePath = device.deviceName,
                )
            }
            log("La impresora USB candidata ${device.deviceName} no pudo inicializarse.")
        }

        // Reached when no USB device was usable, so stale USB state is cleared before the serial
        // fallback runs.
        activeUsbTarget = null
        pendingPermissionDevice = null
        log("No se detecto una impresora USB compatible.")

        updateStatus(
            ready = false,
            backend = "none",
            message = "No se detecto una impresora USB compatible.",
            devicePath = null,
        )

        val usbResult = status
        if (usbResult.backend != "none") {
            return usbResult
        }

        // A serial path found earlier is reused without a test write, as long as its file still
        // exists.
        serialPath?.let { path ->
            if (File(path).exists()) {
                return updateStatus(true, "serial", "Impresora serial lista para usar en $path.", path)
            }
        }

        log("Se inicia busqueda serial de respaldo sobre ${config.serialPorts.size} puertos.")
        // Ports are tried in configured order, and the first one that accepts the init write wins.
        for (path in config.serialPorts) {
            val file = File(path)
            if (!file.exists()) {
                log("Serial $path: no existe.")
                continue
            }
            log("Serial $path: existe. Se intenta enviar comando INIT.")

            // runCatching is inline, so the return inside it leaves diagnose with success. An
            // exception from opening or writing is logged and the next port is tried.
            runCatching {
                FileOutputStream(file).use { output ->
                    output.write(initCommand)
                    output.flush()
                }
                serialPath = path
                log("La impresora serial respondio correctamente en $path.")
                return updateStatus(
                    ready = true,
                    backend = "serial",
                    message = "Impresora serial detectada en $path.",
                    devicePath = path,
                )
            }.onFailure { error ->
                log("Serial $path: fallo ${describeError(error)}")
            }
        }

        // Every configured port failed, so no serial backend is remembered.
        serialPath = null
        log("No se encontro una impresora serial utilizable.")
        return updateStatus(
            ready = false,
            backend = "none",
            message = "No se encontro una impresora integrada compatible. Se probaron USB host y los puertos seriales mas comunes del totem.",
            devicePath = null,
        )
    }

    /**
     * A non-map argument becomes an empty map, which leaves the text blank and sends a failure to
     * result.d without printing. Example: blank jobName and blank ticket give a code and a title
     * equal to the fixed default, while a blank text with voucherText set to " Hola " prints
     * "Hola".
     */
    fun printVoucher(callArguments: Any?, result: r0.k_2) {
        val arguments = callArguments as? Map<*, *> ?: emptyMap<String, Any?>()
        val jobName = arguments.stringOf("jobName").ifBlank { "PandaPOS" }
        val ticketCode = arguments.stringOf("ticket").takeIf { it.isNotBlank() } ?: jobName
        val title = arguments.stringOf("appName").takeIf { it.isNotBlank() } ?: "PandaPOS"
        val voucherText = arguments.stringOf("text").ifBlank { arguments["voucherText"]?.toString()?.trim().orEmpty() }
        val job = VoucherPrintJob(title, ticketCode, voucherText)
        if (voucherText.isBlank()) {
            result.d(buildResult(message = "El comprobante no tiene contenido para imprimir.", success = false))
            return
        }
        log("voucher $ticketCode")
        printTicket(job = job, operationLabel = "voucher $ticketCode", result = result)
    }

    /**
     * Tries the cached USB target first, then the cached serial path. Only when neither is set
     * does it run diagnose(false) and check both caches again, because diagnose may have filled
     * one. Every branch hands a result to result.d except the one that queues the job.
     */
    fun printTicket(job: VoucherPrintJob, operationLabel: String, result: r0.k_2) {
        log("Solicitud de impresion recibida para $operationLabel.")
        activeUsbTarget?.let {
            printUsb(target = it, job = job, result = result)
            return
        }
        serialPath?.let {
            printSerial(job = job, path = it, result = result)
            return
        }

        val preparation = diagnose(false)
        activeUsbTarget?.let {
            printUsb(target = it, job = job, result = result)
            return
        }
        serialPath?.let {
            printSerial(job = job, path = it, result = result)
            return
        }

        // USB was found but is waiting for permission, so the job and its callback are kept until
        // permission arrives or close fails them.
        if (preparation.backend == "usb" && !preparation.ready) {
            log("La impresion quedo en espera mientras el backend termina de prepararse.")
            pendingJobs += PendingPrintJob(job, result)
            return
        }

        log("No fue posible encontrar una impresora lista para imprimir.")
        // In any other case the diagnosis message becomes the failure text.
        result.d(buildResult(message = preparation.message, success = false))
    }

    /**
     * Looks the device up again by name, because the target holds only that name and indexes and
     * the device may have been unplugged since diagnosis.
     */
    private fun printUsb(target: UsbPrinterTarget, job: VoucherPrintJob, result: r0.k_2) {
        log("Imprimiendo con backend USB. device=${target.deviceName} ticket=${job.code}")
        val device = usbManager.deviceList[target.deviceName]
        if (device == null) {
            activeUsbTarget = null
            updateStatus(false, "usb", "La impresora USB configurada ya no esta disponible.", target.deviceName)
            result.d(buildResult(message = "La impresora USB configurada ya no esta disponible.", success = false))
            return
        }

        // The job is queued and permission is requested again; requestUsbPermission returns early
        // if a request for this device is already outstanding.
        if (!usbManager.hasPermission(device)) {
            log("La app no tiene permiso USB para ${device.deviceName}. Se solicitara nuevamente.")
            requestUsbPermission(device)
            pendingJobs += PendingPrintJob(job, result)
            return
        }

        // Opening also claims the interface and, for known or printer-class interfaces, sends the
        // reset and status requests before returning the session.
        val session = openUsbConnection(target)
        if (session == null) {
            activeUsbTarget = null
            updateStatus(false, "usb", "No fue posible abrir la impresora USB para imprimir.", target.deviceName)
            result.d(buildResult(message = "No fue posible abrir la impresora USB para imprimir.", success = false))
            return
        }

        // Catches exceptions from building the payload or writing it. The failure branch clears
        // the cached target so the next print re-diagnoses, and it reports the exception message
        // or a fixed fallback text.
        runCatching {
            val payload = buildEscPosPayload(job)
            log("Payload ESC/POS generado para USB con ${payload.size} bytes.")
            // use closes the session after the write whether or not the write throws; a thrown
            // error still reaches onFailure.
            session.use {
                writeBulk(session.connection, session.endpoint, payload)
            }
            log("Orden de impresion enviada correctamente por USB.")
            updateStatus(true, "usb", "Orden de impresion enviada automaticamente por USB.", target.deviceName)
            result.d(buildResult(message = "Orden de impresion enviada automaticamente por USB.", success = true))
        }.onFailure { error ->
            activeUsbTarget = null
            log("Error al imprimir por USB: ${describeError(error)}")
            updateStatus(false, "usb", error.message ?: "No se pudo imprimir por la impresora USB integrada.", target.deviceName)
            result.d(
                buildResult(
                    message = error.message ?: "No se pudo imprimir por la impresora USB integrada.",
                    success = false,
                ),
            )
        }
    }

    /**
     * Each print opens the device file, writes the whole payload in one call and closes it. A
     * missing file or a write exception clears serialPath so the next print re-diagnoses.
     */
    private fun printSerial(job: VoucherPrintJob, path: String, result: r0.k_2) {
        log("Imprimiendo con backend serial. path=$path ticket=${job.code}")
        val file = File(path)
        if (!file.exists()) {
            serialPath = null
            updateStatus(false, "serial", "La impresora serial configurada ya no esta disponible.", path)
            result.d(buildResult(message = "La impresora serial configurada ya no esta disponible.", success = false))
            return
        }

        runCatching {
            val payload = buildEscPosPayload(job)
            log("Payload ESC/POS generado para serial con ${payload.size} bytes.")
            FileOutputStream(file).use { output ->
                output.write(payload)
                output.flush()
            }
            log("Orden de impresion enviada correctamente por serial.")
            updateStatus(true, "serial", "Orden de impresion enviada automaticamente por $path.", path)
            result.d(buildResult(message = "Orden de impresion enviada automaticamente por $path.", success = true))
        }.onFailure { error ->
            serialPath = null
            log("Error al imprimir por serial: ${describeError(error)}")
            updateStatus(false, "serial", error.message ?: "No se pudo imprimir por la impresora serial integrada.", path)
            result.d(
                buildResult(
                    message = error.message ?: "No se pudo imprimir por la impresora serial integrada.",
                    success = false,
                ),
            )
        }
    }

    /**
     * Rebuilds the status with the current logs rather than the snapshot taken by updateStatus, so
     * callers also see messages logged after the last status change.
     */
    fun currentStatus(): PrinterPreparationResult = PrinterPreparationResult(
        status.ready,
        status.backend,
        status.message,
        status.devicePath,
        logs.toList(),
    )

    /**
     * Result map passed to result.d. backend and devicePath come from the stored status, while
     * success and message come from the caller and can disagree with it.
     */
    fun buildResult(message: String, success: Boolean): Map<String, Any?> {
        val current = currentStatus()
        return mapOf(
            "success" to success,
            "message" to message,
            "backend" to current.backend,
            "devicePath" to current.devicePath,
            "logs" to current.logs,
        )
    }

    /**
     * Replaces the stored status and returns it, which lets diagnose write return
     * updateStatus(...); the logs are copied at this moment.
     */
    fun updateStatus(ready: Boolean, backend: String, message: String, devicePath: String?): PrinterPreparationResult {
        status = PrinterPreparationResult(
            ready,
            backend,
            message,
            devicePath,
            logs.toList(),
        )
        return status
    }

    /**
     * Takes, for each interface, the first endpoint that is both bulk and OUT. A known profile
     * returns the first interface that has one, and so does a printer device class or printer
     * interface class; otherwise the first non-HID interface with one is kept as the fallback.
     * Example: with no known profile, a HID interface 0 and a vendor-class interface 1 both
     * offering bulk OUT, the result is interface 1.
     */
    fun findBulkOutCandidate(device: UsbDevice): UsbPrinterTarget? {
        val knownProfile = findKnownProfile(device)
        var fallbackTarget: UsbPrinterTarget? = null

        for (interfaceIndex in 0 until device.interfaceCount) {
            val usbInterface = device.getInterface(interfaceIndex)
            // The continue skips interfaces that offer no bulk OUT endpoint.
            val endpointIndex = (0 until usbInterface.endpointCount).firstOrNull { endpointIndex ->
                val endpoint = usbInterface.getEndpoint(endpointIndex)
                endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                    endpoint.direction == UsbConstants.USB_DIR_OUT
            } ?: continue

            val candidate = UsbPrinterTarget(
                interfaceIndex,
                endpointIndex,
                device.deviceName,
            )
            if (knownProfile != null) {
                log(
                    "Se selecciona interfaz $interfaceIndex del perfil conocido ${knownProfile.label}" +
                        "${device.deviceName}.",
                )
                return candidate
            }
            if (device.deviceClass == UsbConstants.USB_CLASS_PRINTER ||
                usbInterface.interfaceClass == UsbConstants.USB_CLASS_PRINTER
            ) {
                log("El dispositivo ${device.deviceName} se reconocio como clase impresora USB.")
                return candidate
            }
            // HID interfaces never become the fallback, and a later interface does not replace the
            // first fallback found.
            if (usbInterface.interfaceClass != UsbConstants.USB_CLASS_HID && fallbackTarget == null) {
                fallbackTarget = candidate
            }
        }

        fallbackTarget?.let {
            log(
                "El dispositivo ${device.deviceName} no es clase impresora, pero se usara un endpoint bulk OUT como fallback.",
            )
        }
        return fallbackTarget
    }

    /**
     * Opens a session, writes the init command and closes the session. It returns true only if
     * opening and writing both succeed, so diagnose uses it as a reachability probe.
     */
    fun initializeUsb(target: UsbPrinterTarget): Boolean {
        log(
            "Intentando abrir conexion USB con ${target.deviceName} interface=${target.interfaceIndex} " +
                "endpoint=${target.outEndpointIndex}",
        )
        val session = openUsbConnection(target) ?: return false
        return runCatching {
            session.use {
                writeBulk(session.connection, session.endpoint, initCommand)
            }
            log("Comando ESC/POS INIT enviado correctamente a ${target.deviceName}.")
        }.onFailure { error ->
            log("Fallo la inicializacion USB en ${target.deviceName}: ${describeError(error)}")
        }.isSuccess
    }

    /**
     * Returns null, after logging why, when the device is gone, permission is missing, a stored
     * index is out of range, openDevice fails or the interface cannot be claimed. The indexes are
     * range-checked because the target may come from an earlier enumeration of the device.
     */
    private fun openUsbConnection(target: UsbPrinterTarget): UsbPrinterSession? {
        val device = usbManager.deviceList[target.deviceName] ?: run {
            log("No se encontro el dispositivo USB ${target.deviceName} en el deviceList actual.")
            return null
        }
        if (!usbManager.hasPermission(device)) {
            log("No hay permiso USB para abrir ${target.deviceName}.")
            return null
        }
        val usbInterface = if (target.interfaceIndex in 0 until device.interfaceCount) {
            device.getInterface(target.interfaceIndex)
        } else {
            null
        } ?: run {
            log("No se encontro la interfaz ${target.interfaceIndex}${target.deviceName}.")
            return null
        }
        val endpoint = if (target.outEndpointIndex in 0 until usbInterface.endpointCount) {
            usbInterface.getEndpoint(target.outEndpointIndex)
        } else {
            null
        } ?: run {
            log("No se encontro el endpoint ${target.outEndpointIndex}${target.deviceName}.")
            return null
        }
        val connection = usbManager.openDevice(device) ?: run {
            log("UsbManager.openDevice devolvio null para ${target.deviceName}.")
            return null
        }
        // Passing true asks Android to detach any kernel driver bound to the interface; on failure
        // the connection is closed so it is not left open with no owner.
        if (!connection.claimInterface(usbInterface, true)) {
            log("No se pudo reclamar la interfaz ${target.interfaceIndex}${target.deviceName}.")
            connection.close()
            return null
        }
        // The reset and port-status class requests go only to interfaces from a known profile or
        // of printer class; the status request reads back a single byte.
        if (findKnownProfile(device) != null || usbInterface.interfaceClass == UsbConstants.USB_CLASS_PRINTER) {
            val resetResult = connection.controlTransfer(
                0x21,
                USB_PRINTER_SOFT_RESET,
                0,
                usbInterface.id,
                ByteArray(0),
                0,
                config.usbTimeoutMs,
            )
            log(
                "USB printer SOFT_RESET result=$resetResult interfaceId=${usbInterface.id} " +
                    "device=${device.deviceName}.",
            )
            // A negative reset result skips the pause; after a successful reset the calling thread
            // sleeps for USB_PRINTER_RESET_DELAY_MS.
            if (resetResult >= 0) {
                Thread.sleep(USB_PRINTER_RESET_DELAY_MS)
            }

            val statusBuffer = ByteArray(1)
            val statusResult = connection.controlTransfer(
                0xA1,
                USB_PRINTER_GET_PORT_STATUS_REQUEST,
                0,
                usbInterface.id,
                statusBuffer,
                statusBuffer.size,
                config.usbTimeoutMs,
            )
            if (statusResult > 0) {
                // The byte is masked to 0..255 before formatting, so a raw -1 is logged as 0xff
                // and 24 as 0x18.
                val portStatus = statusBuffer[0].toInt() and 0xFF
                log(
                    "USB printer GET_PORT_STATUS=" +
                        "0x${portStatus.toString(16).padStart(2, '0')} para ${device.deviceName}.",
                )
            } else {
                log(
                    "USB printer GET_PORT_STATUS no disponible para ${device.deviceName}. " +
                        "result=$statusResult",
                )
            }
        }
        log("Conexion USB abierta y la interfaz ${target.interfaceIndex} fue reclamada correctamente.")
        return UsbPrinterSession(
            connection,
            usbInterface,
            endpoint,
        )
    }

    /**
     * Sends the payload in slices of at most usbChunkSize and advances by the count each transfer
     * reports, so after a short write the rest is sent again. Example: 5000 bytes with a chunk
     * size of 2048 go out as 2048, 2048 and 904 when every transfer is full. A result of zero or
     * less throws, and callers catch it.
     */
    private fun writeBulk(connection: UsbDeviceConnection, endpoint: UsbEndpoint, payload: ByteArray) {
        var offset = 0
        while (offset < payload.size) {
            val chunkSize = minOf(config.usbChunkSize, payload.size - offset)
            val transferred = connection.bulkTransfer(endpoint, payload, offset, chunkSize, config.usbTimeoutMs)
            if (transferred <= 0) {
                throw IllegalStateException("No se pudo transferir el contenido a la impresora USB.")
            }
            offset += transferred
            log("USB bulkTransfer: enviados $transferred bytes, offset actual $offset/${payload.size}.")
        }
    }

    /**
     * Records the device before asking, so a second call for the same device returns early. The
     * intent is limited to this package. FLAG_MUTABLE is needed because UsbManager adds the grant
     * extras to the broadcast, and FLAG_UPDATE_CURRENT with request code 0 keeps a single such
     * PendingIntent.
     */
    private fun requestUsbPermission(device: UsbDevice) {
        if (pendingPermissionDevice == device.deviceName) {
            log("Ya existe una solicitud de permiso USB pendiente para ${device.deviceName}.")
            return
        }
        val intent = Intent("com.example.pandapos_self_service.USB_PRINTER_PERMISSION").apply {
            setPackage(context.packageName)
        }
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        pendingPermissionDevice = device.deviceName
        log("Se solicita permiso USB para ${device.deviceName}.")
        usbManager.requestPermission(device, pendingIntent)
    }

    /**
     * Matches vendor and product exactly; when the config holds duplicate entries, the first one
     * wins.
     */
    fun findKnownProfile(device: UsbDevice): KnownUsbPrinterProfile? =
        config.usbPrinterProfiles.firstOrNull {
            it.vendorId == device.vendorId && it.productId == device.productId
        }

    /**
     * Appends to the in-memory buffer and writes to Logcat under TAG. Once the buffer passes 250
     * entries the oldest one is dropped, so it never holds more than 250.
     */
    fun log(message: String) {
        val entry = "[${logTimeFormat.format(Date())}] $message"
        logs += entry
        if (logs.size > 250) {
            logs.removeAt(0)
        }
        Log.d(TAG, entry)
    }

    /**
     * Unregistering is wrapped so that a failure there does not stop the state reset, and queued
     * jobs are then failed so no caller is left without an answer.
     */
    override fun close() {
        log("Liberando recursos del bridge de impresion.")
        if (receiverRegistered) {
            runCatching { context.unregisterReceiver(permissionReceiver) }
            receiverRegistered = false
        }
        activeUsbTarget = null
        pendingPermissionDevice = null
        serialPath = null
        failPendingJobs(this, "El bridge de impresion se cerro antes de completar la impresion.")
    }

    companion object {
        const val TAG = "PandaPrinter"
        /**
         * diagnose skips this vendor and product pair when choosing a printer.
         */
        const val PAX_IM30_VENDOR_ID = 12216
        const val PAX_IM30_PRODUCT_ID = 8791
        /**
         * Request codes for the printer-class control transfers sent in openUsbConnection.
         */
        const val USB_PRINTER_SOFT_RESET = 2
        const val USB_PRINTER_GET_PORT_STATUS_REQUEST = 1
        const val USB_PRINTER_RESET_DELAY_MS = 80L
        /**
         * Encodes every ticket line; characters it cannot map are replaced by the encoder's
         * replacement byte.
         */
        @JvmField val charset: Charset = Charset.forName("IBM437")
        val emptyPayload = byteArrayOf()
        /**
         * Sent alone as the probe in diagnose and initializeUsb, and written first in every print
         * payload.
         */
        val initCommand = byteArrayOf(0x1B, 0x40)
        val lineFeed = byteArrayOf(0x0A)

        /**
         * Produces "ClassName: message", or only the simple class name when the message is null.
         */
        private fun describeError(error: Throwable): String =
            error.message?.let { "${error::class.java.simpleName}: $it" } ?: error::class.java.simpleName

        /**
         * Copies and clears the queue before calling back, so a job that a callback enqueues is
         * not failed in the same pass.
         */
        @JvmStatic fun failPendingJobs(bridge: UsbPrinterBridge, message: String) {
            if (bridge.pendingJobs.isNotEmpty()) {
                bridge.log("Se marcaran ${bridge.pendingJobs.size} impresion(es) pendientes como fallidas. reason=$message")
                val jobs = bridge.pendingJobs.toList()
                bridge.pendingJobs.clear()
                jobs.forEach { pendingJob ->
                    pendingJob.result.d(bridge.buildResult(message = message, success = false))
                }
            }
        }

        /**
         * True when the device class or any interface class is printer; diagnose uses it only to
         * choose a log line.
         */
        @JvmStatic fun isPrinterClassDevice(device: UsbDevice): Boolean {
            if (device.deviceClass == UsbConstants.USB_CLASS_PRINTER) {
                return true
            }
            for (index in 0 until device.interfaceCount) {
                if (device.getInterface(index).interfaceClass == UsbConstants.USB_CLASS_PRINTER) {
                    return true
                }
            }
            return false
        }

        /**
         * Produces the init command followed by the job text, each line wrapped at 42 characters
         * and ended with a line feed.
         */
        private fun buildEscPosPayload(job: VoucherPrintJob): ByteArray {
            val output = ByteArrayOutputStream()
            output.write(initCommand)
            output.write(byteArrayOf())
            output.write(byteArrayOf())
            val wrappedLines = mutableListOf<String>()
            // CRLF pairs are replaced before lone carriage returns so that each pair yields one
            // line. Example: "a\r\nb\rc" splits into a, b and c.
            job.text.replace("\r\n", "\n").replace('\r', '\n').split("\n").forEach { sourceLine ->
                if (sourceLine.length <= 42) {
                    wrappedLines += sourceLine
                } else {
                    var remaining = sourceLine
                    val wrappedSegment = mutableListOf<String>()
                    while (remaining.length > 42) {
                        // Breaks at the last space at or before index 42; when there is none, or
                        // it is at index 0, the line is cut hard at 42. Example: a 50-character
                        // line whose last fitting space is at 38 yields 38 characters, then the
                        // remaining 11 once the leading space is trimmed.
                        val breakIndex = remaining.lastIndexOf(' ', 42).takeIf { it > 0 } ?: 42
                        val chunk = remaining.substring(0, breakIndex).trimEnd()
                        wrappedSegment += chunk
                        remaining = remaining.substring(breakIndex).trimStart()
                    }
                    wrappedSegment += remaining
                    wrappedLines += wrappedSegment
                }
            }

            wrappedLines.forEach { line ->
                output.write(line.toByteArray(charset))
                output.write(lineFeed)
            }

            output.write("".toByteArray(charset))
            output.write(lineFeed)
            output.write(byteArrayOf())
            output.write(emptyPayload)
            return output.toByteArray()
        }

        /**
         * A missing or null value gives an empty string; any other value is converted with
         * toString and trimmed.
         */
        private fun Map<*, *>.stringOf(key: String): String = this[key]?.toString()?.trim().orEmpty()

        /**
         * Reads the JSON asset. A missing, unreadable or blank file, or JSON that fails to parse,
         * yields the defaults with a chunk size of 2048 and a timeout of 5000 ms. Settings may sit
         * under a "printer" object or at the root.
         */
        private fun loadConfig(context: Context): PrinterConfig {
            val defaultProfiles = PrinterConfig.defaultUsbPrinterProfiles
            val defaultSerialPorts = PrinterConfig.defaultSerialPorts
            val json = runCatching {
                context.assets.open("pandapos_printer_config.json").bufferedReader().use { it.readText() }
            }.getOrNull()?.takeIf { it.isNotBlank() } ?: return PrinterConfig(
                defaultProfiles,
                defaultSerialPorts,
                2048,
                5000,
            )

            return runCatching {
                val root = JSONObject(json)
                val printer = root.optJSONObject("printer") ?: root
                // The chunk size is raised to at least 256 and the timeout to at least 500 ms, so
                // a configured chunk size of 100 becomes 256.
                PrinterConfig(
                    printer.optJSONArray("usbPrinterProfiles")?.let { array ->
                        buildList {
                            for (index in 0 until array.length()) {
                                val item = array.optJSONObject(index) ?: continue
                                val profile = KnownUsbPrinterProfile(
                                    item.optInt("vendorId"),
                                    item.optInt("productId"),
                                    item.optString("label", "USB ESC/POS Printer"),
                                )
                                // Entries without positive vendor and product ids are dropped, and
                                // if none remain the default profiles are used.
                                if (profile.vendorId > 0 && profile.productId > 0) {
                                    add(profile)
                                }
                            }
                        }.ifEmpty { defaultProfiles }
                    } ?: defaultProfiles,
                    printer.optJSONArray("serialPorts")?.let { array ->
                        buildList {
                            for (index in 0 until array.length()) {
                                // Blank paths are dropped, and an empty list falls back to the
                                // default ports.
                                val path = array.optString(index).trim()
                                if (path.isNotEmpty()) {
                                    add(path)
                                }
                            }
                        }.ifEmpty { defaultSerialPorts }
                    } ?: defaultSerialPorts,
                    printer.optInt("usbChunkSize", 2048).coerceAtLeast(256),
                    printer.optInt("usbTimeoutMs", 5000).coerceAtLeast(500),
                )
            }.getOrElse {
                PrinterConfig(
                    defaultProfiles,
                    defaultSerialPorts,
                    2048,
                    5000,
                )
            }
        }
    }
}
