package com.quaranix.cogent.androidsdk;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

/**
 * This class encapsulates what is common to the initialization of the 3M Cogent SDK:
 * checking permissions and loading the native libraries.
 */
public abstract class NativeSdkBase
{
    /**
     * Checks the required permissions and loads each specified library. The first library is
     * loaded via {@code System.loadLibrary}; if that fails, it and all following libraries are
     * extracted from their ZIP archives and loaded from the extracted files.
     *
     * @param context The application context.
     * @param requiredPermissions The permissions the application must hold.
     * @param libs The libraries to be loaded.
     * @throws Exception Thrown if a permission is lacking or a library could not be loaded.
     */
    NativeSdkBase(final Context context, final String[] requiredPermissions,
            final LibrarySpec[] libs) throws Exception
    {
        // Only the first successful construction has any effect. instance is set last, so a
        // failure leaves the SDK uninitialised and a later call tries again.
        if (null == instance) {
            if (null == context) throw new IllegalArgumentException(Strings.get("ERR_SDK_INIT_NULL"));

            // Fail if permissions are lacking.
            checkPermissions(context, requiredPermissions);

            // Set once a library could not be loaded via 'System.loadLibrary()'; from then on,
            // every library is extracted from its archive.
            boolean assumingIsNotUsingAar = false;
            // Cleared once a library was loaded via 'System.loadLibrary()'.
            boolean noLibraryLoaded = true;
            // Order matters. If the first library cannot be loaded by name, it and every later one
            // are extracted from their archives. A failure after an earlier library loaded by name
            // is rethrown rather than mixing both ways.
            for (final LibrarySpec lib : libs) {
                if (assumingIsNotUsingAar) {
                    extractAndLoad(context, lib.archiveName, lib.outputName);
                }
                else {
                    try {
                        System.loadLibrary(lib.libraryName);
                        noLibraryLoaded = false;
                    }
                    catch (final Throwable e) {
                        if (noLibraryLoaded) {
                            assumingIsNotUsingAar = true;
                            extractAndLoad(context, lib.archiveName, lib.outputName);
                        }
                        else {
                            throw new Exception(e);
                        }
                    }
                }
            }

            // Reached only when every library loaded; an exception above skips it.
            instance = this;
        }
    }

    // Checks for the presence of all permissions specified in the 'requiredPermissions' array.
    // Throws a descriptive exception, using an appropriate resource string, if a permission is
    // not granted.
    private static void checkPermissions(final Context context,
            final String[] requiredPermissions) throws Exception
    {
        final PackageManager pm = context.getPackageManager();
        final String packageName = context.getPackageName();

        for (final String requiredPermission : requiredPermissions) {
            // All permissions must be granted. An empty array passes.
            if (PackageManager.PERMISSION_DENIED ==
                    pm.checkPermission(requiredPermission, packageName)) {
                throw new Exception(Strings.get("ERR_SDK_NO_PERM_1", requiredPermission));
            }
        }
    }

    /**
     * Gets whether the 3M Cogent SDK has been initialized.
     * @return True if the 3M Cogent SDK has been initialized, otherwise false.
     */
    public static boolean isInitialized() { return null != instance; }

    /**
     * Static and shared by every subclass, so isInitialized() is true once any subclass has been
     * constructed.
     */
    private static NativeSdkBase instance = null;

    /**
     * Describes a library to be loaded.
     */
    static final class LibrarySpec
    {
        /**
         * Constructs a new {@link LibrarySpec} instance.
         * @param libraryName The name of the library to be loaded, which is also the argument
         *                    specified to the {@code System.loadLibrary} method.
         * @param archiveName The name of the ZIP archive in which the library resides.
         * @param outputName The name of the file the library is extracted to.
         */
        LibrarySpec(final String libraryName, final String archiveName,
                final String outputName) {
            this.libraryName = libraryName;
            this.archiveName = archiveName;
            this.outputName = outputName;
        }

        private final String libraryName;
        private final String archiveName;
        private final String outputName;
    }

    // Reads the ZIP archive named 'archiveName' from the class loader's resources, writes its
    // first entry to the application file 'outputName' and loads that file as a native library.
    // It is not checked that only one entry is present.
    private static void extractAndLoad(final Context context, final String archiveName,
            final String outputName) throws Exception
    {
        ZipInputStream zipReader = null;
        FileOutputStream libWriter = null;

        final InputStream inputStream =
                context.getClassLoader().getResourceAsStream(archiveName);
        // A missing archive resource is reported as a corrupt SDK.
        if (null == inputStream) throw new Exception(Strings.get("ERR_CORRUPT_SDK"));
        try {
            zipReader = new ZipInputStream(new BufferedInputStream(inputStream));

            // MODE_PRIVATE replaces any earlier extracted copy.
            libWriter = context.openFileOutput(outputName, Context.MODE_PRIVATE);

            // An archive with no entry leaves an empty output file, and the System.load below then
            // fails.
            if (null != zipReader.getNextEntry()) {
                byte[] buffer = new byte[100000];
                int length;

                while (0 < (length = zipReader.read(buffer))) {
                    libWriter.write(buffer, 0, length);
                }
            }
        }
        finally {
            try { if (null != libWriter) libWriter.close(); }
            catch (final Exception ignored) { }
            try { if (null != zipReader) zipReader.close(); }
            catch (final Exception ignored) { }
            try { inputStream.close(); }
            catch (final Exception ignored) { }
        }

        // Loaded only after the finally block has closed the writer, so the whole file has been
        // written first.
        System.load(context.getFileStreamPath(outputName).getAbsolutePath());
    }
}
