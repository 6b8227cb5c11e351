/*
 * Replaces CameraX's process camera provider and ImageAnalysis with Robolectric shadows, so that
 * barcode scanning can be driven from tests. Binding records each new use case in a shared set and
 * starts a frame loop for each newly bound ImageAnalysis. Every turn of that loop schedules the
 * next one on the analyzer's executor. Unbinding everything, or the resetter, empties the set, and
 * each loop ends at its next turn. pointAt can change the code at any time, because every frame
 * reads it afresh.
 */
package com.lorvilia.ui.component

import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FlashState
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.ImmutableImageInfo
import androidx.camera.core.UseCase
import androidx.camera.core.impl.TagBundle
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.LifecycleOwner
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadow.api.Shadow

/**
 * Stands in for the phone's back camera, which these machines lack (under Robolectric CameraX finds
 * no camera, and bindToLifecycle fails). Two Robolectric shadows, registered for every test in
 * robolectric.properties, take its place: this one binds the app's use cases to one back camera, and
 * [ShadowImageAnalysis] keeps the analyzer that the app sets. While an ImageAnalysis is bound, the
 * camera gives its analyzer, on the analyzer's executor, a frame every 100 ms: a grey YUV frame of
 * the code that the camera is [pointed at][pointAt], drawn with ZXing's writer and turned a quarter
 * turn, as a phone held upright sees a bag's barcode (a blank frame while it points at none). The
 * rest of CameraX, and the app's BarcodeScanner, run as shipped.
 */
@Implements(ProcessCameraProvider::class)
class ShadowProcessCameraProvider {
    @Implementation
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Camera? {
        // Any other lens selector throws IllegalArgumentException with this message.
        require(cameraSelector.lensFacing == CameraSelector.LENS_FACING_BACK) { "No available camera can be found" }
        // add returns false for a use case that is already bound, so binding the same
        // ImageAnalysis again starts no second loop.
        useCases.filter { bound.add(it) }.filterIsInstance<ImageAnalysis>().forEach(::deliverFrames)
        // No Camera object is built, so callers always get null.
        return null
    }

    @Implementation
    fun unbindAll() = bound.clear()

    companion object {
        private const val WIDTH = 640
        private const val HEIGHT = 480
        /** Cameras pad each row of a plane; the app's reader has to skip the padding. */
        private const val ROW_STRIDE = WIDTH + 64
        private const val PAPER = 0xD8.toByte()
        private const val INK = 0x28.toByte()

        // The test thread writes this set and the analyzer executor reads it; a copy-on-write set
        // allows that without locks.
        private val bound = CopyOnWriteArraySet<UseCase>()

        // Volatile, so the executor thread sees a new pointAt on its next frame.
        @Volatile
        private var code: String? = null

        /** Points the camera at a bag with this EAN-13 [code] on it, or at nothing. */
        fun pointAt(code: String?) {
            this.code = code
        }

        @JvmStatic
        @Resetter
        fun reset() {
            bound.clear()
            code = null
        }

        // Each task delivers one frame, sleeps, and then schedules the next task. The loop is
        // therefore a chain of executor tasks that ends when the use case leaves the set or the
        // executor refuses work.
        private fun deliverFrames(analysis: ImageAnalysis) {
            val shadow = Shadow.extract<ShadowImageAnalysis>(analysis)
            // With no analyzer set, no frames ever flow: setAnalyzer only stores the pair, and
            // only binding starts the loop, so the analyzer has to be set before binding.
            val analyzer = shadow.analyzer ?: return
            try {
                shadow.executor?.execute {
                    // Checked inside the task, so a task that was queued before unbinding delivers
                    // nothing.
                    if (analysis !in bound) return@execute
                    analyzer.analyze(Frame(frameOf(code), System.nanoTime()))
                    // The sleep holds the analyzer's executor thread for 100 ms between frames.
                    Thread.sleep(100)
                    deliverFrames(analysis)
                }
            } catch (e: RejectedExecutionException) {
                // The app shut its analysis executor down: no more frames.
            }
        }

        /** The Y plane: the bars run along the frame's height, a level barcode seen by a phone held upright. */
        private fun frameOf(code: String?): ByteArray {
            // 704 × 480 bytes, all paper, including the 64 padding bytes at the end of each row.
            val luma = ByteArray(ROW_STRIDE * HEIGHT) { PAPER }
            if (code == null) return luma
            // ZXing is asked for a 400 × 400 matrix (HEIGHT - 80 by WIDTH - 240) and may widen it
            // to fit the symbol's modules.
            val bars = MultiFormatWriter().encode(code, BarcodeFormat.EAN_13, HEIGHT - 80, WIDTH - 240)
            for (y in 0 until bars.height) {
                for (x in 0 until bars.width) {
                    // Matrix point (x, y) lands on row 40 + x and column 120 + y, which gives the
                    // quarter turn. For a 400 × 400 matrix, that covers rows 40–439 of 480 and
                    // columns 120–519 of 640.
                    if (bars[x, y]) luma[(40 + x) * ROW_STRIDE + 120 + y] = INK
                }
            }
            return luma
        }
    }

    /** One YUV_420_888 frame: the grey Y plane, and flat (colourless) chroma planes. */
    private class Frame(luma: ByteArray, private val timestampNanos: Long) : ImageProxy {
        /**
         * Each chroma plane holds 320 × 240 samples, a quarter of the frame, with row stride WIDTH
         * / 2 and no padding; 128 is the neutral chroma value in YUV.
         */
        private val planes = arrayOf(
            Plane(ByteBuffer.wrap(luma), ROW_STRIDE),
            Plane(ByteBuffer.wrap(ByteArray(WIDTH * HEIGHT / 4) { 128.toByte() }), WIDTH / 2),
            Plane(ByteBuffer.wrap(ByteArray(WIDTH * HEIGHT / 4) { 128.toByte() }), WIDTH / 2),
        )
        /**
         * The crop defaults to the whole frame, and setting null restores that.
         */
        private var cropRect = Rect(0, 0, WIDTH, HEIGHT)

        /**
         * Closing does nothing, so a frame stays readable after its analyzer closes it.
         */
        override fun close() = Unit
        override fun getCropRect() = cropRect
        override fun setCropRect(rect: Rect?) {
            cropRect = rect ?: Rect(0, 0, WIDTH, HEIGHT)
        }
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = WIDTH
        override fun getHeight() = HEIGHT
        /**
         * Returns a copy of the array, so callers cannot swap the frame's planes.
         */
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(*planes)
        /**
         * A rotation of 90 degrees tells the analyzer that the frame is a quarter turn off
         * upright, which matches how frameOf draws it.
         */
        override fun getImageInfo(): ImageInfo =
            ImmutableImageInfo.create(TagBundle.emptyBundle(), timestampNanos, 90, Matrix(), FlashState.UNKNOWN)
        /**
         * There is no underlying media Image, so analyzers have to read the planes.
         */
        override fun getImage(): Image? = null
    }

    /**
     * The pixel stride is 1: each byte in a row is one sample, and padding appears only at the end
     * of rows.
     */
    private class Plane(private val buffer: ByteBuffer, private val rowStride: Int) : ImageProxy.PlaneProxy {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = buffer
    }
}

/** Keeps the analyzer that the app sets on an ImageAnalysis, for the back camera to hand frames to. */
@Implements(ImageAnalysis::class)
class ShadowImageAnalysis {
    /**
     * Written by whichever thread calls setAnalyzer and read by deliverFrames, hence volatile.
     */
    @Volatile
    var executor: Executor? = null

    @Volatile
    var analyzer: ImageAnalysis.Analyzer? = null

    @Implementation
    fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }
}
