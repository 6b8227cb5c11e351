/*
 * Shows the back camera once the camera permission is held, and reports the first barcode it sees.
 * A LaunchedEffect binds a preview and an analysis use case to the lifecycle. lumaBytes copies
 * each frame's Y plane and hands it to decodeBarcode, which runs ZXing with barcodeHints on the
 * frame as given and then turned a quarter. One AtomicBoolean per effect run lets a single code
 * reach the callback, which runs on the main thread.
 */
package com.lorvilia.ui.component

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.lifecycle.awaitInstance
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.lorvilia.R
import com.lorvilia.ui.theme.OnSurface as onSurface
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.awaitCancellation

/**
 * The camera preview with a barcode reader behind it. The first code read is reported once
 * through onBarcodeDetected; until the camera may be used, a permission prompt shows instead.
 */
@Composable
fun BarcodeScanner(
    modifier: Modifier = Modifier,
    onBarcodeDetected: (String) -> Unit,
) {
    val context = LocalContext.current
    // Seeded from the current grant, so a user who already allowed the camera never sees the
    // prompt. Nothing reads the grant again later.
    var hasPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    // The request's result replaces the state, so a grant recomposes straight into the camera
    // view. A denial leaves the prompt and its button in place to ask again.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        hasPermission = it
    }

    if (!hasPermission) {
        Column(
            modifier = modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.camera_barcode_permission),
                color = onSurface,
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center,
            )
            Button(onClick = { permissionLauncher.launch(Manifest.permission.CAMERA) }) {
                Text(stringResource(R.string.camera_allow))
            }
        }
        return
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // The analyzer lambda is built once per effect run, so it calls the latest callback through
    // this state instead of the one it first captured.
    val currentOnBarcodeDetected by rememberUpdatedState(onBarcodeDetected)
    val previewView = remember { PreviewView(context) }

    // Keyed on the lifecycle owner. A new owner cancels this run, whose finally block unbinds the
    // camera and stops the executor, and then the effect binds again.
    LaunchedEffect(lifecycleOwner) {
        val provider = ProcessCameraProvider.awaitInstance(context)
        val analysisExecutor = Executors.newSingleThreadExecutor()
        val mainExecutor = ContextCompat.getMainExecutor(context)
        // Frames keep coming after a read; only the first code is reported.
        val reported = AtomicBoolean(false)
        val preview = Preview.Builder().build()
        preview.surfaceProvider = previewView.surfaceProvider
        // KEEP_ONLY_LATEST drops frames that arrive during a decode, which can take two passes, so
        // no queue builds up behind a slow frame.
        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        // image.use closes each frame after its bytes are copied; CameraX needs that before it
        // delivers the next frame.
        analysis.setAnalyzer(analysisExecutor) { image ->
            val code = image.use { decodeBarcode(it.lumaBytes(), it.width, it.height) }
            // compareAndSet succeeds only once. Any later code, even one read before the first
            // callback ran, finds the flag already set and is dropped.
            if (code != null && reported.compareAndSet(false, true)) {
                // Frames are analysed on the background thread, so the callback is posted to the
                // main executor.
                mainExecutor.execute { currentOnBarcodeDetected(code) }
            }
        }
        provider.unbindAll()
        provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
        // The camera stays bound until the scanner leaves the screen.
        try {
            awaitCancellation()
        } finally {
            // Unbinding comes first and stops new frames. shutdown then lets any queued analyzer
            // task finish and ends the thread.
            provider.unbindAll()
            analysisExecutor.shutdown()
        }
    }

    Box(modifier = modifier) {
        AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
        Surface(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(24.dp),
            shape = RoundedCornerShape(16.dp),
            color = Color.Black.copy(alpha = 0.55f),
        ) {
            Text(
                text = stringResource(R.string.camera_barcode_guide),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** The codes printed on bags of beans: retail barcodes, plus QR codes. */
private val barcodeHints = mapOf(
    DecodeHintType.TRY_HARDER to true,
    DecodeHintType.POSSIBLE_FORMATS to listOf(
        BarcodeFormat.EAN_13,
        BarcodeFormat.EAN_8,
        BarcodeFormat.UPC_A,
        BarcodeFormat.UPC_E,
        BarcodeFormat.CODE_128,
        BarcodeFormat.CODE_39,
        BarcodeFormat.QR_CODE,
    ),
)

/**
 * Reads one code from a grey frame (one luminance byte per pixel, rows of [width] bytes), or
 * returns null. A phone held upright sees a level barcode turned a quarter turn in the camera's
 * frame, so the frame is read as given and then turned.
 */
fun decodeBarcode(luminance: ByteArray, width: Int, height: Int): String? =
    decodeLuminance(luminance, width, height)
        ?: decodeLuminance(rotateQuarterTurn(luminance, width, height), height, width)

/**
 * Each call builds a new MultiFormatReader, so no reader state carries over between frames or
 * between the two orientations.
 */
private fun decodeLuminance(luminance: ByteArray, width: Int, height: Int): String? {
    // No crop and no mirroring: the source covers the whole buffer, which must hold width × height
    // bytes.
    val source = PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false)
    return try {
        // HybridBinarizer thresholds the image in local blocks, which copes with uneven light. The
        // hints limit the formats and turn on the slower, more thorough search.
        MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)), barcodeHints).text
    } catch (e: ReaderException) {
        // No code found, or one that failed its checksum or format: this frame has nothing.
        null
    }
}

/** Turns a width × height frame clockwise into a height × width one. */
private fun rotateQuarterTurn(luminance: ByteArray, width: Int, height: Int): ByteArray {
    val rotated = ByteArray(luminance.size)
    for (y in 0 until height) {
        for (x in 0 until width) {
            // Pixel (x, y) goes to row x, column height-1-y of a frame that is height bytes wide.
            // In a 3 × 2 frame, (0, 0) lands at index 1 and (2, 1) at index 4.
            rotated[x * height + (height - 1 - y)] = luminance[y * width + x]
        }
    }
    return rotated
}

/** The Y plane of a camera frame, with any row padding dropped. */
private fun ImageProxy.lumaBytes(): ByteArray {
    val plane = planes[0]
    val buffer = plane.buffer
    val bytes = ByteArray(width * height)
    for (row in 0 until height) {
        // Rows start rowStride bytes apart, which can be more than width. Seeking to each row
        // start and copying width bytes drops the padding: with width 640 and rowStride 704, row 2
        // is read from byte 1408 into bytes 1280 to 1919.
        buffer.position(row * plane.rowStride)
        buffer.get(bytes, row * width, width)
    }
    return bytes
}
