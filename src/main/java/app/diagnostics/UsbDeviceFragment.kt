/*
 * Watches attached USB devices, connects to the first matching one it has permission for, and
 * binds five path fields to a file picker for a process started by a button. refreshDevices scans
 * the device list, asks for permission at most once until a reset, and calls connectDevice.
 * connectDevice stores the connection, its descriptor and the product name, and a non-null
 * fileDescriptor is what later scans treat as connected. A receiver registered in onResume and
 * removed in onPause listens for attach, detach and permission broadcasts. The fragment is also
 * DataHelper's percentage listener and shows each update in statusText.
 */
package app.diagnostics

import android.app.Application
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.oops.eros.DataHelper
import com.oops.eros.ErosBridge
import com.oops.eros.R
import picker.FilePickerCallback

class UsbDeviceFragment : Fragment(), PercentageUpdateListener {
    lateinit var usbManager: UsbManager
    lateinit var erosBridge: ErosBridge
    lateinit var statusText: TextView
    lateinit var activityResultLauncher: ActivityResultLauncher<Intent?>
    lateinit var deviceTextView: TextView
    lateinit var blText: TextInputEditText
    lateinit var apText: TextInputEditText
    lateinit var cpText: TextInputEditText
    lateinit var cscText: TextInputEditText
    lateinit var umsText: TextInputEditText
    lateinit var startButton: MaterialButton

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.usb_connection_page, container, false)
        val application: Application = requireActivity().getApplication() // Gets application
        erosBridge = ErosBridge(application)
        usbManager = requireContext().getSystemService(Context.USB_SERVICE) as UsbManager
        statusText = view.findViewById(R.id.statusText)
        // The listener is set here and cleared in onDestroy only if this fragment is still the
        // registered one.
        DataHelper.setPercentageUpdateListener(this)
        deviceTextView = view.findViewById(R.id.android_devices)
        val deviceTitle: TextView = view.findViewById(R.id.end_of_page_text)
        deviceTitle.text = getString(R.string.page2_end)
        // usbManager and deviceTextView must be assigned before this call, since refreshDevices
        // reads the first and writes the second. forceReset true shows the "no devices" text on
        // first display even though no descriptor is held yet.
        refreshDevices(true)
        blText = view.findViewById(R.id.bootloaderPath)
        apText = view.findViewById(R.id.appPath)
        cpText = view.findViewById(R.id.cpPath)
        cscText = view.findViewById(R.id.cscPath)
        umsText = view.findViewById(R.id.umsPath)
        startButton = view.findViewById(R.id.startProcess)
        startButton.text = getString(R.string.start_process)
        startButton.setOnClickListener(FragmentClickListener(this, 6))
        // Each field gets its own UriSetter, with indices 0 to 4 in field order, as the function
        // that receives its picked selection.
        bindPathField(blText, UriSetter(this, 0))
        bindPathField(apText, UriSetter(this, 1))
        bindPathField(cpText, UriSetter(this, 2))
        bindPathField(cscText, UriSetter(this, 3))
        bindPathField(umsText, UriSetter(this, 4))
        // The flag is set on the hosting activity's window, so the screen stays on for the whole
        // activity while the flag is set.
        requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration happens in onCreate because the Activity Result API requires it before the
        // fragment is started. FilePickerCallback receives each picker result.
        val contract: ActivityResultContract<Intent?, ActivityResult?> =
            ActivityResultContracts.StartActivityForResult() as ActivityResultContract<Intent?, ActivityResult?>
        val callback: ActivityResultCallback<ActivityResult?> =
            FilePickerCallback(this, 28)
        activityResultLauncher =
            registerForActivityResult<Intent?, ActivityResult?>(
                contract,
                callback
            )
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter()
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        // This action must match the one used for the permission PendingIntent in refreshDevices,
        // or the permission answer is never received here.
        filter.addAction("com.oops.eros.USB_DEVICE_PERMISSION")
        // From API 33 on, receivers must state whether they are exported, so registration goes
        // through ContextCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.registerReceiver(
                requireContext(),
                usbReceiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        } else {
            requireContext().registerReceiver(usbReceiver, filter)
        }
        // A rescan without forceReset picks up devices attached or removed while paused, and
        // leaves the shown state alone when nothing was held.
        refreshDevices(false)
    }

    override fun onPause() {
        super.onPause()
        // Unregistering pairs with onResume's registration; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        requireContext().unregisterReceiver(usbReceiver)
    }

    override fun onDestroy() {
        super.onDestroy()
        deviceConnection?.close()
        // A newer fragment's listener stays registered.
        if (DataHelper.percentageUpdateListener == this)
            DataHelper.setPercentageUpdateListener(null)
    }

    fun launchFilePicker(fileSelection: FileNameShortener?) {
        // The selection is stored before either launch attempt and stays set even if both attempts
        // fail.
        pendingFileSelection = fileSelection
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.setType("*/*")
        try {
            activityResultLauncher.launch(intent)
        } catch (e: Exception) {
            // If the document picker cannot launch, a chooser over ACTION_GET_CONTENT is tried. If
            // that fails too, a toast is shown and no picker opens.
            Log.w(logTag, "Failed to launch ACTION_OPEN_DOCUMENT picker. Trying ACTION_GET_CONTENT fallback.", e)
            // Fallback to ACTION_GET_CONTENT
            val getContentIntent = Intent(Intent.ACTION_GET_CONTENT)
            getContentIntent.addCategory(Intent.CATEGORY_OPENABLE)
            getContentIntent.setType("*/*")
            try {
                // Use Intent.createChooser for ACTION_GET_CONTENT
                val chooserIntent = Intent.createChooser(getContentIntent, "File")
                activityResultLauncher.launch(chooserIntent)
            } catch (ex: Exception) {
                Log.e(logTag, "Fallback ACTION_GET_CONTENT picker failed after ACTION_OPEN_DOCUMENT failure.", ex)
                erosBridge.showToast(getString(R.string.file_selection_not_supported))
            }
        }
    }

    /**
     * forceReset forces the "no device" state to be shown even when no device was previously
     * connected. Otherwise that state is only reset when a descriptor was held.
     */
    fun refreshDevices(forceReset: Boolean) {
        synchronized(this) {
            val devices = usbManager.getDeviceList()
                .values
            var permissionGranted = false
            // The count restarts at zero on each scan, so it reflects only the devices seen in
            // this call.
            matchingDeviceCount = 0
            if (!devices.isEmpty()) {
                for (currentDevice in devices) {
                    // A device matches when its vendor id equals the vendor constant and its
                    // product id is one of these four values.
                    val productIds: Set<Int?> =
                        setOf(
                            26113,
                            USB_PRODUCT_DOWNLOAD,
                            26819,
                            USB_PRODUCT_BOOT_FIRMWARE_UPDATE
                        )
                    if (currentDevice.vendorId == USB_VENDOR_SAMSUNG && productIds.contains(
                            currentDevice.productId
                        )
                    ) {
                        // Every matching device is counted, but only the first one that opens
                        // successfully is connected. A device that is not yet permitted triggers
                        // one permission request, asked again only once the device state is
                        // cleared, and answered through the broadcast action registered in onResume.
                        matchingDeviceCount++
                        if (usbManager.hasPermission(currentDevice)) {
                            if (!permissionGranted) {
                                connectDevice(currentDevice)
                                // permissionGranted follows whether a descriptor is held after
                                // connectDevice. While it is false, each further permitted
                                // matching device is tried, and once it is true the rest are
                                // skipped.
                                permissionGranted = (fileDescriptor != null)
                            }
                        } else if (!permissionRequested) {
                            Log.d(
                                logTag,
                                "Requesting permission for device: " + currentDevice.deviceName
                            )
                            // This is set before the request so later scans, including the one in
                            // onResume, do not raise more permission dialogs. Within this class it
                            // is cleared only by the two reset blocks below.
                            permissionRequested = true
                            // A mutability flag is mandatory for PendingIntents in apps targeting
                            // API 31 and up. The device is attached as EXTRA_DEVICE so the
                            // broadcast carries which device was asked about.
                            usbManager.requestPermission(
                                currentDevice,
                                PendingIntent.getBroadcast(
                                    requireContext(),
                                    0,
                                    Intent("com.oops.eros.USB_DEVICE_PERMISSION")
                                        .putExtra(
                                            UsbManager.EXTRA_DEVICE,
                                            currentDevice
                                        ),
                                    PendingIntent.FLAG_IMMUTABLE
                                )
                            )
                        }
                    }
                }
                // Reset happens only when this scan connected nothing and either a descriptor was
                // held or a reset is forced. For example, unplugging the connected device while an
                // unrelated device stays attached leaves a stale descriptor, which triggers this
                // block.
                if (!permissionGranted && (fileDescriptor != null || forceReset)) {
                    Log.d(
                        logTag,
                        "No target USB device connected or permitted."
                    )
                    deviceConnection?.close()
                    fileDescriptor = null
                    isTargetProduct = false
                    connectedProductName = null
                    deviceTextView.setText(getString(R.string.no_android_devices_detected))
                    permissionRequested = false
                }
            } else if (forceReset || fileDescriptor != null) {
                Log.d(logTag, "No USB devices found or all detached.")
                deviceConnection?.close()
                fileDescriptor = null
                connectedProductName = null
                isTargetProduct = false
                deviceTextView.setText(getString(R.string.no_android_devices_detected))
                permissionRequested = false
            }
        }
    }

    fun connectDevice(usbDevice: UsbDevice?) {
        // openDevice returns null when the device cannot be opened, for example without
        // permission.
        val connection = usbManager.openDevice(usbDevice)
        if (connection != null) {
            // Only the newest connection is kept open.
            deviceConnection?.close()
            deviceConnection = connection
            // The descriptor is kept as the marker of a live connection that refreshDevices
            // checks.
            fileDescriptor = connection.getFileDescriptor()
            // This is true only for USB_PRODUCT_BOOT_FIRMWARE_UPDATE; every other matching product
            // leaves it false.
            isTargetProduct =
                (usbDevice!!.getProductId() == USB_PRODUCT_BOOT_FIRMWARE_UPDATE)
            // Without a product name the device name is used, so the shown text then repeats the
            // device name on both sides of the colon.
            val productName: String? =
                if (usbDevice.getProductName() != null) usbDevice.getProductName() else usbDevice.getDeviceName()
            connectedProductName = productName
            val deviceInfo = productName + ": " + usbDevice.getDeviceName()
            deviceTextView.setText(deviceInfo)
            Log.d(logTag, "Device connected: " + deviceInfo + ", FD: " + fileDescriptor)
        } else {
            Log.e(logTag, "Failed to open USB device: " + usbDevice!!.getDeviceName())
            erosBridge.showToast("Failed to open " + (if (usbDevice.getProductName() != null) usbDevice.getProductName() else "device"))
            // State is cleared only when the failed device's name, with the same
            // product-or-device-name fallback, equals the stored name. A failure on some other
            // device leaves the current connection in place.
            if (connectedProductName == (if (usbDevice.getProductName() != null) usbDevice.getProductName() else usbDevice.getDeviceName())) {
                deviceConnection?.close()
                fileDescriptor = null
                isTargetProduct = false
                connectedProductName = null
                deviceTextView.setText(getString(R.string.no_android_devices_detected))
            }
        }
    }

    fun showInfoDialog() {
        val builder = MaterialAlertDialogBuilder(requireContext())
            .setMessage(getString(R.string.connection_help))
        builder.setPositiveButton(
            "OK",
            SettingsDialogClickListener(
                5,
                this
            )
        )
        // The dialog is not cancelable, so back presses and outside taps do not dismiss it and the
        // OK button has to close it. DialogShowListener runs once it is shown.
        builder.setCancelable(false)
        val dialog = builder.create()
        dialog.setOnShowListener(DialogShowListener(dialog))
        dialog.show()
    }

    fun bindPathField(editText: TextInputEditText, onFileSelected: (Any?) -> Any?) {
        // Tap and long press get separate listeners wrapping the same callback, field and
        // fragment.
        editText.setOnClickListener(
            PathClickListener(
                onFileSelected,
                editText,
                this
            )
        )
        editText.setOnLongClickListener(
            PathLongClickListener(
                onFileSelected,
                editText,
                this
            )
        )
    }

    override fun updatePercentage(percentage: String) {
        // Each update replaces the whole status text with the given string.
        statusText.text = percentage
    }

    val logTag: String = "ErosX-Fragment"

    companion object {
        private const val USB_VENDOR_SAMSUNG: Int = 0x04e8
        private const val USB_PRODUCT_DOWNLOAD: Int = 0x685d
        private const val USB_PRODUCT_BOOT_FIRMWARE_UPDATE: Int = 0x1234
    }

    /**
     * Created once per fragment. This same instance is registered in onResume and unregistered in
     * onPause.
     */
    val usbReceiver: BroadcastReceiver = UsbDeviceReceiver(this)
    var isTargetProduct: Boolean = false
    /**
     * Non-null means a connection is held; refreshDevices uses it to decide whether the "no
     * devices" reset is needed.
     */
    var fileDescriptor: Int? = null
    var deviceConnection: UsbDeviceConnection? = null
    var connectedProductName: String? = null
    var permissionRequested: Boolean = false
    /**
     * Set by launchFilePicker before each launch attempt.
     */
    var pendingFileSelection: FileNameShortener? = null
    var bootloaderUri: Uri? = null
    var appUri: Uri? = null
    var cpUri: Uri? = null
    var cscUri: Uri? = null
    var umsUri: Uri? = null
    /**
     * Number of matching devices seen by the most recent refreshDevices call, whether or not any
     * was connected.
     */
    var matchingDeviceCount: Int = 0
}
