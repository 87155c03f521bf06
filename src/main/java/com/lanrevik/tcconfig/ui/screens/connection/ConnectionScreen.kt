/*
 * Renders the serial connection screen and drives USB access for it. ConnectionScreen collects
 * ConnectionViewModel's uiState and passes parts of it to three private cards: device and baud
 * selection, connect and disconnect buttons, and a status banner. User choices go back only
 * through view-model callbacks. Connecting takes one of two paths: if the selected device already
 * has USB permission the view model connects at once; otherwise a permission request is sent, and
 * a broadcast receiver registered for the screen's lifetime calls connect() or shows a toast when
 * the system replies. connectionState decides which controls are enabled, so configuration can be
 * edited only while disconnected.
 */
package com.lanrevik.tcconfig.ui.screens.connection

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanrevik.tcconfig.R
import com.lanrevik.tcconfig.data.ConnectionState

/**
 * Shared by the PendingIntent sent with the permission request and by the receiver's IntentFilter;
 * both must use the same string or the permission result is never delivered.
 */
private const val ACTION_USB_PERMISSION = "com.lanrevik.tcconfig.USB_PERMISSION"

@Composable
fun ConnectionScreen(viewModel: ConnectionViewModel = viewModel()) {
    // Collection pauses while the lifecycle is below STARTED; each new uiState recomposes the
    // screen and rebuilds onConnectClicked.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val usbManager = remember { context.getSystemService(Context.USB_SERVICE) as UsbManager }

    // Prepare Strings for the Receiver Closure
    val permissionDeniedMsg = stringResource(R.string.toast_usb_permission_denied)
    // stringResource can only be called during composition, so the texts are resolved here and
    // captured by the receiver and click lambdas, which run outside it.
    val noDeviceMsg = stringResource(R.string.toast_no_device_selected)

    // Lifecycle-aware registration of the USB permission receiver
    DisposableEffect(context) {
        // Keyed on context: if the context changes, onDispose unregisters the old receiver before
        // a new one is registered, so the effect holds one receiver at a time.
        val usbReceiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                if (intent.action == ACTION_USB_PERMISSION) {
                    // The extra defaults to false, so a broadcast without it is treated as a
                    // denial and shows the toast.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        // connect() takes no arguments; the approved device carried in the intent
                        // is not read here.
                        viewModel.connect()
                    } else {
                        Toast.makeText(receiverContext, permissionDeniedMsg, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        val filter = IntentFilter(ACTION_USB_PERMISSION)

        // Android 13 and later take an export flag; RECEIVER_NOT_EXPORTED stops other apps from
        // sending this action to the receiver, while older versions use the overload without
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(usbReceiver, filter)
        }

        // Runs each time the effect starts, so the device list is filled on first display and
        // again after a context change, without the user pressing refresh.
        viewModel.refreshDevices()

        onDispose {
            // Pairs with the registration above; a permission reply that arrives after the screen
            // leaves composition is not received.
            context.unregisterReceiver(usbReceiver)
        }
    }

    // Stable Closure for Connection Action
    val onConnectClicked = remember(uiState, usbManager, viewModel, context, noDeviceMsg) {
        {
            // uiState is a remember key, so this lambda is rebuilt on every state change and reads
            // the current selection, not an earlier one.
            val selectedDevice = uiState.selectedDevice
            if (selectedDevice != null) {
                // An already approved device goes straight to connect(); a device without approval
                // takes the else branch, and connecting waits for the broadcast.
                if (usbManager.hasPermission(selectedDevice)) {
                    viewModel.connect()
                } else {
                    // Mutable so that the USB service can fill in EXTRA_PERMISSION_GRANTED; a mutable
                    // PendingIntent's intent must be explicit, hence the package.
                    val intent = Intent(ACTION_USB_PERMISSION).setPackage(context.packageName)
                    // Request code 0 and an equal explicit intent are used every time, so repeated
                    // taps resolve to the same PendingIntent.
                    val permissionIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE)

                    // Returns at once; the answer from the system dialog arrives later as the
                    // ACTION_USB_PERMISSION broadcast handled by usbReceiver.
                    usbManager.requestPermission(selectedDevice, permissionIntent)
                }
            } else {
                // With nothing selected, the click only shows a toast and no request is sent.
                Toast.makeText(context, noDeviceMsg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Card 1: Port Configuration
        PortConfigurationCard(
            devices = uiState.availableDevices,
            selectedDevice = uiState.selectedDevice,
            onDeviceSelected = viewModel::selectDevice,
            baudRate = uiState.selectedBaudRate,
            onBaudRateSelected = viewModel::selectBaudRate,
            onRefresh = viewModel::refreshDevices,
            isEnabled = uiState.connectionState == ConnectionState.DISCONNECTED
        )

        // Card 2: Connection Controls
        ConnectionControlCard(
            connectionState = uiState.connectionState,
            onConnect = onConnectClicked,
            onDisconnect = viewModel::disconnect
        )

        // Card 3: Status Indicator
        StatusIndicatorCard(connectionState = uiState.connectionState)
    }
}

/**
 * The chosen device and baud rate come in as parameters, and changes leave only through the
 * callbacks; the card itself only tracks whether each menu is open. isEnabled turns off refresh,
 * both fields and both menus together.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PortConfigurationCard(
    devices: List<UsbDevice>,
    selectedDevice: UsbDevice?,
    onDeviceSelected: (UsbDevice) -> Unit,
    baudRate: String,
    onBaudRateSelected: (String) -> Unit,
    onRefresh: () -> Unit,
    isEnabled: Boolean
) {
    var isDeviceMenuExpanded by remember { mutableStateOf(false) }
    var isBaudMenuExpanded by remember { mutableStateOf(false) }

    // Choices are plain strings passed unchanged to onBaudRateSelected; the field shows baudRate
    // as given, even when it is not in this list.
    val baudRates = listOf("9600", "19200", "38400", "57600", "115200", "230400", "460800")

    Card(
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.connection_hardware_interface_title),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
                TextButton(onClick = onRefresh, enabled = isEnabled) {
                    Text(stringResource(R.string.btn_refresh), color = MaterialTheme.colorScheme.primary)
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            // Serial Port Dropdown
            ExposedDropdownMenuBox(
                expanded = isDeviceMenuExpanded,
                onExpandedChange = { if (isEnabled) isDeviceMenuExpanded = !isDeviceMenuExpanded }
            ) {
                // Read-only with an empty onValueChange, so the text changes only through a menu
                // pick and is empty when no device is selected. The enclosing box's
                // onExpandedChange ignores taps unless isEnabled, so the menu cannot open while
                // connecting or connected.
                OutlinedTextField(
                    value = selectedDevice?.deviceName ?: "",
                    onValueChange = {},
                    modifier = Modifier
                        .menuAnchor()
                        .fillMaxWidth(),
                    enabled = isEnabled,
                    readOnly = true,
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = isDeviceMenuExpanded) }
                )
                ExposedDropdownMenu(
                    expanded = isDeviceMenuExpanded,
                    onDismissRequest = { isDeviceMenuExpanded = false }
                ) {
                    // An empty device list opens a menu with no items; a pick reports the device
                    // and closes the menu in the same click.
                    devices.forEach { device ->
                        DropdownMenuItem(
                            text = { Text(device.deviceName) },
                            onClick = {
                                onDeviceSelected(device)
                                isDeviceMenuExpanded = false
                            }
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Baud Rate Dropdown
            ExposedDropdownMenuBox(
                expanded = isBaudMenuExpanded,
                onExpandedChange = { if (isEnabled) isBaudMenuExpanded = !isBaudMenuExpanded }
            ) {
                OutlinedTextField(
                    value = baudRate,
                    onValueChange = {},
                    modifier = Modifier
                        .menuAnchor()
                        .fillMaxWidth(),
                    enabled = isEnabled,
                    readOnly = true,
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = isBaudMenuExpanded) }
                )
                ExposedDropdownMenu(
                    expanded = isBaudMenuExpanded,
                    onDismissRequest = { isBaudMenuExpanded = false }
                ) {
                    // Tapping "115200" calls onBaudRateSelected("115200") and collapses the menu;
                    // the field changes only when the caller passes the new baudRate back.
                    baudRates.forEach { rate ->
                        DropdownMenuItem(
                            text = { Text(rate) },
                            onClick = {
                                onBaudRateSelected(rate)
                                isBaudMenuExpanded = false
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * The two buttons split the row equally through weight(1f). Their enable rules are exclusive:
 * Connect only while DISCONNECTED and Disconnect only while CONNECTED, so neither can be pressed
 * during CONNECTING.
 */
@Composable
private fun ConnectionControlCard(
    connectionState: ConnectionState,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Button(
            onClick = onConnect,
            modifier = Modifier
                .weight(1f)
                .height(50.dp),
            enabled = connectionState == ConnectionState.DISCONNECTED,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
        ) {
            Text(stringResource(R.string.btn_connect))
        }

        OutlinedButton(
            onClick = onDisconnect,
            modifier = Modifier
                .weight(1f)
                .height(50.dp),
            enabled = connectionState == ConnectionState.CONNECTED,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)
        ) {
            Text(stringResource(R.string.btn_disconnect))
        }
    }
}

@Composable
private fun StatusIndicatorCard(connectionState: ConnectionState) {
    // The when has no else branch, so it must cover every ConnectionState value; a new state will
    // not compile until a triple is added here.
    val (stringRes, textColor, bgColor) = when (connectionState) {
        ConnectionState.DISCONNECTED -> Triple(R.string.connection_status_offline, Color(0xFFDC2626), Color(0xFFFFEBEE))
        ConnectionState.CONNECTING -> Triple(R.string.connection_status_connecting, Color(0xFFFC9F3E), Color(0xFFFFF8E1))
        ConnectionState.CONNECTED -> Triple(R.string.connection_status_online, Color(0xFF059669), Color(0xFFE8F5E9))
    }

    Card(
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = bgColor)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            contentAlignment = Alignment.Center
        ) {
            // The bullet is a literal prefix and is not part of the string resource.
            Text(
                text = "● ${stringResource(stringRes)}",
                color = textColor,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
