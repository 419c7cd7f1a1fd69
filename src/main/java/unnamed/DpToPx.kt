package unnamed

import android.content.res.Resources

// Conversions between dp and px with the screen's density.

fun dpToPx(dp: Number): Float = dp.toFloat() * Resources.getSystem().displayMetrics.density

fun pxToDp(px: Number): Float = px.toFloat() / Resources.getSystem().displayMetrics.density
