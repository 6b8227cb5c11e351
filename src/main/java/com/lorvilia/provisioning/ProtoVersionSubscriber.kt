/*
 * EventBus listener that passes each connection event through the address gate and forwards any
 * signal that results. It receives events only while registered with EventBus.
 */
package com.lorvilia.provisioning

import com.espressif.provisioning.DeviceConnectionEvent
import com.espressif.provisioning.ESPDevice
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

internal class ProtoVersionSubscriber(
    private val espDevice: ESPDevice,
    private val expectedAddress: String,
    private val onSignal: (ProtoVersionSignal) -> Unit,
) {
    private val eventGate = ProtoVersionEventGate(expectedAddress)

    /**
     * Delivery is queued on the main thread, so onSignal runs there; versionInfo is read when the
     * event is delivered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onDeviceConnection(event: DeviceConnectionEvent) {
        eventGate.onEvent(
                eventType = event.eventType,
                deviceAddress = event.deviceAddress,
                versionInfo = espDevice.versionInfo,
            )?.let(onSignal)
    }
}
