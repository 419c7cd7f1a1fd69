package unnamed

import android.os.Environment
import android.os.StatFs

object StorageUtils {
    /** Free space of the data partition, in KB. */
    fun availableSpace(): Long = StatFs(Environment.getDataDirectory().path).availableBytes / 1024
}
