package com.quaranix.cogent.androidsdk;

import android.content.Context;
import android.util.Log;

/**
 * This class encapsulates the initialization of the 3M Cogent SDK (lite): it checks the
 * required permissions and loads the native library.
 */
public final class SDKLite extends NativeSdkBase
{
    // Prevent construction of instances of this class by external entities.
    private SDKLite(final Context context) throws Exception {
        // Permissions are checked before any library is loaded. The spec gives the library name,
        // the ZIP resource, and the file it is extracted to.
        super(context, new String[] {android.Manifest.permission.BLUETOOTH,
                android.Manifest.permission.INTERNET,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new LibrarySpec[] {
                    new LibrarySpec("3mcogentlite", "so-3mcogentlite.zip", "lib3mcogentlite.so")
                });
    }

    /**
     * Initializes the SDK (lite). Runs once only; this condition is enforced by the base class.
     *
     * @param context The context used to check permissions and to extract the native library.
     * @throws Exception Thrown if a required permission is lacking or the native library could
     * not be loaded.
     */
    public static void initialize(final Context context) throws Exception
    {
        // The class lock stops concurrent callers from both constructing. The base class itself
        // does not synchronise.
        synchronized (SDKLite.class) {
            if ( !NativeSdkBase.isInitialized()) {
                try {
                    new SDKLite(context);
                }
                catch (final Exception e) {
                    // The message is localised and the original exception is kept as the cause. If
                    // the key is missing, the message is "".
                    final String em = Strings.get("ERR_SDK_INIT");
                    Log.e("3MCogent", "Error initializing 3M Cogent SDK (lite)", e);
                    throw new Exception(em, e);
                }
            }
        }
    }

    /**
     * Gets whether the 3M Cogent SDK (lite) has been initialized.
     * @return True if the 3M Cogent SDK (lite) has been initialized, otherwise false.
     */
    public static boolean isInitialized() { return NativeSdkBase.isInitialized(); }
}
