/*
 * Reads memory figures for the device and the running process through ActivityManager and Runtime,
 * passing each raw value through MemoryUnit and NumberUtils to return an int. The system memory
 * snapshot is filled once in the constructor, so getTotalMemory reports the value taken at
 * construction. getMaxMemory and getMemoryClass query their sources again on every call.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;

public class DeviceMemoryInfo {
    public static final Logger2 logger = Logger2.getInstance();
    public final ActivityManager.MemoryInfo memoryInfo;
    public final Runtime runtime;
    public final Context context;
    public final ActivityManager activityManager;

    public DeviceMemoryInfo(Context context) {
        this(Runtime.getRuntime(), context);
    }

    public int getTotalMemory() {
        return NumberUtils.toInt(MemoryUnit.BYTES.convert(memoryInfo.totalMem));
    }

    public int getMaxMemory() {
        return NumberUtils.toInt(MemoryUnit.BYTES.convert(runtime.maxMemory()));
    }

    public int getMemoryClass() {
        return NumberUtils.toInt(MemoryUnit.MEGABYTES.convert(activityManager.getMemoryClass()));
    }

    public DeviceMemoryInfo(Runtime runtime, Context context) {
        this.runtime = runtime;
        this.context = context;
        this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        this.memoryInfo = new ActivityManager.MemoryInfo();
        this.activityManager.getMemoryInfo(this.memoryInfo);
    }
}
