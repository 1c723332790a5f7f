package app.rocket.com.shadow;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The in-layout QR scanner of the login screen without its native zbar decoder, which the host
 * cannot load: the class initializer (System.loadLibrary) and setupScanner (the native
 * ImageScanner, called by the constructor and setFormats) do nothing here. The camera and the
 * decoding are the device's part; a test hands a scan result to the screen's handleResult.
 * Registered for every test in robolectric.properties.
 */
@Implements(ZBarScannerView.class)
public class ShadowZBarScannerView extends ShadowViewGroup {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void setupScanner() {
    }
}
