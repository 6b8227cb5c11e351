/*
 * Pins down the brew gate of Device and DeviceRuntimeState: which blocking reasons stop which
 * drink, and when a brew may be sent at all. An online, fresh, idle device that was observed as
 * ready may brew whatever its reasons allow. A device that is not ready passes only when it
 * declares that it queues until ready, its blocker list is complete, and no listed reason blocks
 * the drink.
 */
package com.lorvilia.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DeviceBrewGateTest {
    /**
     * Online and stale are left to their defaults; the copies below that turn them off show that a
     * device defaults to online and not stale.
     */
    private val readyDevice = Device(id = "d1", name = "Kitchen", ready = true, working = WorkingState.IDLE)

    /** A queuing machine that reports not ready, with a complete blocker set. */
    private val queuing = readyDevice.copy(
        ready = false,
        blockingReasonsComplete = true,
        capabilities = DeviceCapabilities(thermalBrewAcceptance = "QUEUE_UNTIL_READY"),
    )

    @Test
    fun blockingReasonsApplyPerDrink() {
        // Beans are not needed for hot water or for cleaning.
        assertFalse(DeviceBlockingReason.BEANS.blocks(DrinkType.HOT_WATER))
        assertFalse(DeviceBlockingReason.BEANS.blocks(DrinkType.CLEAN))
        // A null drink stands for any drink, so every reason counts against it.
        assertTrue(DeviceBlockingReason.BEANS.blocks(null))
        assertTrue(DeviceBlockingReason.MILK.blocks(DrinkType.LATTE))
        assertTrue(DeviceBlockingReason.MILK.blocks(null))
        assertFalse(DeviceBlockingReason.MILK.blocks(DrinkType.ESPRESSO))
        assertTrue(DeviceBlockingReason.WATER.blocks(DrinkType.HOT_WATER))
        val reasons = listOf(DeviceBlockingReason.MILK, DeviceBlockingReason.BEANS, DeviceBlockingReason.WASTE_BIN)
        // relevantTo keeps the list's order and drops the reasons the drink does not need: of
        // milk, beans and waste bin, only the waste bin affects hot water.
        assertEquals(listOf(DeviceBlockingReason.WASTE_BIN), reasons.relevantTo(DrinkType.HOT_WATER))
        assertEquals(reasons, reasons.relevantTo(null))
    }

    @Test
    fun deviceGateRefusesWhatCannotBrew() {
        assertTrue(readyDevice.isReadyForBrew)
        assertFalse(readyDevice.copy(online = false).canBrew(DrinkType.ESPRESSO))
        assertFalse(readyDevice.copy(stale = true).canBrew(DrinkType.ESPRESSO))
        assertFalse(readyDevice.copy(working = WorkingState.BREWING).canBrew(DrinkType.ESPRESSO))
        // A ready value set by copy() on a device built without one was never observed.
        assertFalse(Device(id = "d2", name = "New").copy(ready = true).canBrew(DrinkType.ESPRESSO))
        val noMilk = readyDevice.copy(blockingReasons = listOf(DeviceBlockingReason.MILK))
        // A milk shortage still allows espresso, but isReadyForBrew turns false as soon as any
        // blocking reason is listed, whatever the drink.
        assertTrue(noMilk.canBrew(DrinkType.ESPRESSO))
        assertFalse(noMilk.canBrew(DrinkType.LATTE))
        assertFalse(noMilk.isReadyForBrew)
        // Cold brew needs a coldBrewMethod in the capabilities, so a ready device without one is
        // refused.
        assertFalse(readyDevice.canBrew(DrinkType.COLD_BREW))
        val coldBrew = BrewMethodCapabilities(volumeMlRange = 100..300, maxBrewDurationSeconds = 600)
        assertTrue(readyDevice.copy(capabilities = DeviceCapabilities(coldBrewMethod = coldBrew)).canBrew(DrinkType.COLD_BREW))
    }

    @Test
    fun notReadyMachineQueuesOnlyWhenItSaysSo() {
        // The device is not ready, yet it is accepted because it queues until ready and reports a
        // complete, empty blocker list.
        assertTrue(queuing.canBrew(DrinkType.ESPRESSO))
        // While the device is preparing, its raw state decides: a raw state of IDLE still allows
        // queuing, but heating refuses it.
        assertTrue(queuing.copy(working = WorkingState.PREPARING, rawState = "IDLE").canBrew(DrinkType.ESPRESSO))
        assertFalse(queuing.copy(working = WorkingState.PREPARING, rawState = "heating").canBrew(DrinkType.ESPRESSO))
        // A blocker list that is not marked complete refuses the queue.
        assertFalse(queuing.copy(blockingReasonsComplete = false).canBrew(DrinkType.ESPRESSO))
        assertFalse(queuing.copy(capabilities = null).canBrew(DrinkType.ESPRESSO))
        // A listed reason that blocks the drink refuses even a machine that queues.
        assertFalse(queuing.copy(blockingReasons = listOf(DeviceBlockingReason.WATER)).canBrew(DrinkType.ESPRESSO))
    }

    @Test
    fun runtimeStateGateObservesReadinessAndAcceptance() {
        val state = DeviceRuntimeState(deviceId = "d1", online = true, ready = true, stale = false, working = WorkingState.IDLE)
        assertTrue(state.canBrew(DrinkType.ESPRESSO))
        assertFalse(state.copy(stale = true).canBrew(DrinkType.ESPRESSO))
        // An unknown ready value refuses the brew, just as an unobserved ready does on Device.
        assertFalse(state.copy(ready = null).canBrew(DrinkType.ESPRESSO))
        // The acceptance is written in lower case here and in upper case on Device, so the
        // comparison ignores case.
        val queued = state.copy(ready = false, blockingReasonsComplete = true, brewAcceptance = "queue_until_ready")
        assertTrue(queued.canBrew(DrinkType.ESPRESSO))
        assertFalse(queued.copy(brewAcceptance = null).canBrew(DrinkType.ESPRESSO))
        val blocked = state.copy(blockingReasons = listOf(DeviceBlockingReason.BEANS, DeviceBlockingReason.WATER))
        // blockingReason is the first reason in the list.
        assertEquals(DeviceBlockingReason.BEANS, blocked.blockingReason)
        // Beans don't stop hot water, but water does.
        assertFalse(blocked.canBrew(DrinkType.HOT_WATER))
    }
}
