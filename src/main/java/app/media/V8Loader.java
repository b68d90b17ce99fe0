/*
 * Locates versioned native libraries and hands their paths to native code. loadV8Library loads the
 * V8 shared object directly, while initialize trims the V8 code cache, presets the native layer,
 * starts ExtraRegistry on the same cache directory and then passes the devtools inspector path.
 * Library searches go through findLibrary, which returns a canonical path or null.
 */
package app.media;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;

import com.solvetra.jsi.AbstractLayer.AbstractLayer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public abstract class V8Loader {

    /**
     * Main version embedded in library file names, e.g. libv8.1020.so; the devtools name is also
     * derived from it.
     */
    private static final int V8_MAIN_VERSION = 1020;

    public static void loadV8Library(Context context, String priorNativeLibDir) {
        Log.d("JSI", "V8Native Verson=" + V8_MAIN_VERSION);
        
        String v8Path = findLibrary(context, priorNativeLibDir, "libv8." + V8_MAIN_VERSION + ".so");
        System.load(v8Path);
        Log.i("JSI", "JSI.loadLibrary(): load v8 library done");
    }

    public static void initialize(Context context, String cacheDirectory, String priorNativeLibDir, String cacheDirExtra) {
        Log.i("JSI", "JSI.initialize() priorNativeLibDir=" + priorNativeLibDir + " nativeLibraryDir=" + context.getApplicationInfo().nativeLibraryDir + " V8NativeMainVer=" + V8_MAIN_VERSION);

        // With a null name findVersionedLibrary returns null without searching, so NativePreset
        // receives null as the library path.
        String nativeLibPath = findVersionedLibrary(context, priorNativeLibDir, null, V8_MAIN_VERSION);

        String v8cache = cacheDirectory + "/v8cached";
        cleanOldCache(v8cache);
        AbstractLayer.Initiator.NativePreset(nativeLibPath, v8cache, "");
        ExtraRegistry.getInstance().init(context, v8cache, cacheDirExtra);
        String inspectorPath = findDevtoolsLibrary(context, priorNativeLibDir, V8_MAIN_VERSION);
        Log.i("JSI", "JSI.initialize() devtools inspectorPath=" + inspectorPath);
        AbstractLayer.Initiator.NativeSetInspectorInfo(inspectorPath);
    }

    /**
     * Picks a site-local address that is neither loopback nor link-local. A later eth interface
     * overwrites any earlier pick, while a wlan match is kept only if nothing was chosen yet: with
     * wlan0 then eth0 both qualifying, eth0 wins. With no match, or on SocketException, the result
     * is null.
     */
    public static String localIpAddress() {
        String ipaddr = null;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface ni = en.nextElement();
                String devName = ni.getName();
                for (Enumeration<InetAddress> enumIpaddr = ni.getInetAddresses(); enumIpaddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpaddr.nextElement();
                    if (inetAddress.isSiteLocalAddress() && !inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
                        if (devName.startsWith("eth")) {
                            ipaddr = inetAddress.getHostAddress();
                        } else if (ipaddr == null && devName.startsWith("wlan")) {
                            ipaddr = inetAddress.getHostAddress();
                        }
                        Log.d("JSI", "get device name=" + devName + " ipaddr=" + ipaddr);
                    }
                }
            }
        } catch (SocketException e) {
            Log.e("JSI", e.toString());
        }
        return ipaddr;
    }

    private static String findVersionedLibrary(Context context, String priorDir, String name, int version) {
        if (name == null) {
            return null;
        }
        return findLibrary(context, priorDir, "lib" + name + "." + version + ".so");
    }

    private static String findDevtoolsLibrary(Context context, String priorDir, int main) {
        String str = Integer.toString(main);
        // Drops the last digit of the main version: 1020 gives "102", so the name searched is
        // libjsidt.102.2.so.
        return findLibrary(context, priorDir, "libjsidt." + str.substring(0, str.length() - 1) + ".2.so");
    }

    /**
     * Directories are tried in order priorDir, the app's native library dir, /system/lib,
     * /data/local/tmp; the first holding libName wins, and null comes back if none does.
     */
    private static String findLibrary(Context context, String priorDir, String libName) {
        String path = null;
        if (priorDir == null) {
            priorDir = "";
        }
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        String[] possiblePath = new String[] { priorDir, applicationInfo.nativeLibraryDir, "/system/lib", "/data/local/tmp" };
        for (String thePath : possiblePath) {
            File file = new File(thePath, libName);
            if (file.exists()) {
                path = file.getAbsolutePath();
                break;
            }
        }
        if (path == null) {
            Log.e("JSI", "JSI.findLibrary() Failed to found library " + libName);
            return null;
        }
        // On Android N and later, a library found under /data/local/tmp is copied into the app
        // cache dir and the copy's path is used; an existing copy is reused without copying again.
        if (path.startsWith("/data/local/tmp")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String dstFile = context.getCacheDir().getAbsolutePath() + "/" + libName;
                if (!FileUtils.exists(dstFile)) {
                    Log.i("JSI", "JSI.findLibrary() Copy library " + libName + " from " + path);
                    FileUtils.copyRecursively(path, dstFile);
                }
                path = dstFile;
            }
        }
        Log.i("JSI", "JSI.findLibrary() Found library " + libName + " from " + path);
        try {
            // Resolves symbolic links and relative parts; if that fails the path found above is
            // returned unchanged.
            String canFilePath = new File(path).getCanonicalPath();
            if (!canFilePath.equals(path)) {
                Log.i("JSI", "JSI.findLibrary() CanonicalPath to " + canFilePath);
                path = canFilePath;
            }
        } catch (IOException e) {
            Log.d("JSI", "take canonical failed of path=" + path);
        }
        return path;
    }

    /**
     * Runs only when the marker file new_file_tip exists: the whole cache is deleted if it holds
     * over 8388608 bytes (8 MiB), then the marker is removed, so the check waits until the marker
     * reappears.
     */
    private static void cleanOldCache(String v8cache) {
        long start = System.currentTimeMillis();
        File v8cachetip = new File(v8cache + "/new_file_tip");
        if (v8cachetip.exists()) {
            if (FileUtils.getFolderSize(v8cache) > 8388608) {
                Log.d("JSI", "Cleaning v8cache for over size.");
                FileUtils.deleteFileOrDir(v8cache);
            }
            v8cachetip.delete();
        }
    }
}
