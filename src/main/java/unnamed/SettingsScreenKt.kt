/*
 * Builds the settings screen in Jetpack Compose: a round avatar that starts Google sign-in while
 * no user is signed in, a card for offline mode, and a card of arrow rows and switch rows. The
 * lock-screen, notification and offline-priority toggles start from Context-backed reads and live
 * in remembered Compose state. Each change writes the new value back through the matching Context
 * setter. A sign-in result goes from the activity-result launcher through GoogleSignIn and
 * Firebase auth into appState.authState().updateUser, and the screen collects that user flow to
 * choose the avatar and the name text. ArrowItem and SwitchItem give the rows one shared 56dp
 * layout, and Dp.toPx turns the avatar size into pixels for the image request.
 */
package unnamed

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.size.Scale
import com.lorrovia.dictionary.translate.R
import com.lorrovia.translate.lockscreen.isLockScreenEnabled
import com.lorrovia.translate.lockscreen.setLockScreenEnabled
import com.lorrovia.translate.ui.favorites.FavoritesActivity
import com.lorrovia.translate.ui.main.offline.OfflineManagerActivity
import com.lorrovia.translate.ui.tool.isOfflinePriority
import com.lorrovia.translate.ui.tool.readNotificationState
import com.lorrovia.translate.ui.tool.setNotificationState
import com.lorrovia.translate.ui.tool.setOfflinePriority
import com.lorrovia.translate.ui.webview.WebActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.ktx.auth
import com.google.firebase.Firebase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Wires four launchers and three toggles to the layout below. Only the first composition reads the
 * initial toggle values, because remember caches them; later recompositions keep the in-memory
 * values until the screen leaves composition.
 */
@Composable
fun SettingsScreen(appState: AppState) {
    val context = LocalContext.current
    var lockScreenState by remember { mutableStateOf(context.isLockScreenEnabled()) }
    var writeNotificationState by remember { mutableStateOf(context.readNotificationState()) }
    var writeOfflineState by remember { mutableStateOf(context.isOfflinePriority()) }

    // Keyed on writeOfflineState, this effect runs once on first composition and again on every
    // flip. On first composition it writes back the same value just read. The write is launched in
    // appState's scope on IO, so cancelling this effect does not cancel a write already started.
    LaunchedEffect(writeOfflineState) {
        // Apply the offline-priority setting outside composition.
        appState.scope().launch(Dispatchers.IO) {
            context.setOfflinePriority(writeOfflineState)
        }
    }

    // A null user means signed out. This value picks the avatar source, whether a tap on the
    // avatar starts sign-in, and the text under the avatar.
    val currentUser by appState.authState().userFlow().collectAsState()

    // getResult throws ApiException when the Google sign-in step did not produce an account, and
    // the catch below handles it. The result is then asserted non-null with !!.
    val signInLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
        try {
            val account = task.getResult(ApiException::class.java)!!
            Log.d("cjslog", "firebaseAuthWithGoogle:" + account.id)
            // Builds a Firebase credential from the Google ID token with no access token. The
            // Firebase sign-in finishes later, in the listener tied to the activity.
            val credential = GoogleAuthProvider.getCredential(account.idToken, null)
            Firebase.auth.signInWithCredential(credential)
                .addOnCompleteListener(appState.activity()) { task ->
                    if (task.isSuccessful) {
                        Log.d("cjslog", "signInWithCredential:success")
                        // Pushing the Firebase user into the auth state updates the collected
                        // currentUser, so the avatar and name recompose with the account's photo
                        // and display name.
                        appState.authState().updateUser(Firebase.auth.currentUser)
                    } else {
                        Log.w("cjslog", "signInWithCredential:failure", task.exception)
                        // Clears the user so the screen falls back to the sign-in prompt, then
                        // posts the failure message in appState's scope.
                        appState.authState().updateUser(null)
                        appState.scope().launch {
                            appState.toast().showSnackbar(appState.activity().getString(R.string.google_sign_in_failed))
                        }
                    }
                }
        } catch (e: ApiException) {
            // Reached when the Google step itself fails, before Firebase is contacted, so the auth
            // state is left as it was.
            Log.w("cjslog", "Google sign in failed", e)
            appState.scope().launch {
                appState.toast().showSnackbar(appState.activity().getString(R.string.google_sign_in_failed))
            }
        }
    }

    // Only a grant does anything here. On a denial the switch stays off and nothing is stored,
    // because the switch callback defers the state change to this launcher.
    val requestPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            // Sets the state before persisting it, so the stored value and the switch agree. Then
            // it refreshes the notification, passing the current overlay flag.
            writeNotificationState = true
            context.setNotificationState(writeNotificationState)
            val notificationHelper = NotificationHelper(context)
            notificationHelper.refreshNotification(OverlaySettings.isOverlayFeatureEnabled(context))
        }
    }

    // Only RESULT_OK refreshes the favorites in the main view model; any other result code leaves
    // them as they are.
    val favoritesLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            appState.mainViewModel().refreshFavorites()
        }
    }

    Column(
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(20.dp))

        Box(modifier = Modifier.fillMaxWidth()) {
            // When signed out, the data is the default header drawable. When signed in, it is
            // photoUrl, and placeholder, error and fallback all use the same drawable, so a null
            // photo or a failed load still shows it. The decode size is 138dp in pixels on both
            // sides, e.g. at density 2.625, 362.25 rounds to 362.
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current.applicationContext)
                    .data(if (currentUser == null) R.drawable.ic_default_header else currentUser!!.photoUrl)
                    .placeholder(R.drawable.ic_default_header)
                    .error(R.drawable.ic_default_header)
                    .fallback(R.drawable.ic_default_header)
                    .crossfade(200)
                    .crossfade(true)
                    .scale(Scale.FIT)
                    .size(138.dp.toPx().roundToInt(), 138.dp.toPx().roundToInt())
                    .build(),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.Center)
                    .height(138.dp)
                    .aspectRatio(1f)
                    .clip(CircleShape)
                    .align(Alignment.Center)
                    .clickable {
                        // Taps only start sign-in while signed out; tapping the avatar while
                        // signed in does nothing on this screen.
                        if (currentUser == null) {
                            signInLauncher.launch(appState.authService().signInIntent)
                        }
                    }
            )
        }

        Spacer(Modifier.height(8.dp))
        Text(
            text = if (currentUser == null) {
                stringResource(R.string.click_to_google_sign_in)
            } else {
                // A signed-in account without a display name shows an empty line.
                currentUser!!.displayName ?: ""
            },
            style = TextStyle(
                color = userNameTextColor,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
        )

        Spacer(Modifier.height(16.dp))

        LazyColumn {
            item {
                Card(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primary),
                    elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
                ) {
                    // IntrinsicSize.Min makes the row exactly as tall as its tallest child, so the
                    // fillMaxHeight divider and the toggle area stretch to the height of the title
                    // column.
                    Row(
                        modifier = Modifier
                            .padding(vertical = 16.dp)
                            .height(IntrinsicSize.Min)
                    ) {
                        // With weights 3.36 and 1, this area gets 3.36/4.36, about 77% of the row
                        // width, and the on/off area gets about 23%. The 1dp divider takes its
                        // fixed width first.
                        Row(
                            modifier = Modifier
                                .weight(3.36f)
                                .clickable {
                                    // Opens the offline model manager without waiting for a
                                    // result.
                                    context.startActivity(
                                        Intent(
                                            context,
                                            OfflineManagerActivity::class.java
                                        )
                                    )
                                },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Spacer(Modifier.width(24.dp))
                            Image(painter = painterResource(R.drawable.ic_settings_offline), contentDescription = null)
                            Spacer(Modifier.width(12.dp))
                            Column {
                                Text(
                                    text = stringResource(R.string.title_offline_model),
                                    style = MaterialTheme.typography.titleMedium.copy(color = Color.White)
                                )
                                Spacer(Modifier.height(4.dp))
                                Row(
                                    modifier = Modifier
                                        .background(chipBackgroundColor, RoundedCornerShape(50))
                                        .padding(horizontal = 8.dp, vertical = 4.dp),
                                    horizontalArrangement = Arrangement.Center,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        text = stringResource(R.string.more_data),
                                        color = Color.White,
                                        fontSize = 10.sp,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                    Image(
                                        imageVector = Icons.Filled.KeyboardArrowRight,
                                        contentDescription = null,
                                        modifier = Modifier.size(12.dp),
                                        colorFilter = ColorFilter.tint(Color.White)
                                    )
                                }
                            }
                        }
                        // A 1dp vertical divider; it relies on the parent's intrinsic height to
                        // fill the row.
                        Box(
                            Modifier
                                .fillMaxHeight()
                                .width(1.dp)
                                .background(dividerColor)
                        )
                        Row(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .clickable {
                                    // Only flips the state. The LaunchedEffect keyed on
                                    // writeOfflineState does the storing, and this Text recomposes
                                    // with the on or off label.
                                    writeOfflineState = !writeOfflineState
                                },
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = if (writeOfflineState) stringResource(R.string.offline_mode_on) else stringResource(R.string.offline_mode_off),
                                style = MaterialTheme.typography.titleMedium.copy(color = Color.White, fontSize = 20.sp)
                            )
                        }
                    }
                }
            }
            item {
                Spacer(Modifier.height(16.dp))
            }
            item {
                Card(
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 16.dp),
                    shape = RoundedCornerShape(24.dp),
                    elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
                ) {
                    Spacer(Modifier.height(8.dp))
                    ArrowItem(
                        stringResource(R.string.title_settings_collected),
                        R.drawable.ic_settings_collected,
                        onClick = {
                            favoritesLauncher.launch(
                                Intent(
                                    context,
                                    FavoritesActivity::class.java
                                )
                            )
                        }
                    )
                    // Turning the switch on checks POST_NOTIFICATIONS. If it is not granted, the
                    // switch asks for it and leaves the state to the permission launcher; if it is
                    // granted, it stores true and refreshes the notification. Turning it off
                    // stores false and cancels the notification. The switch does not move until
                    // writeNotificationState changes.
                    SwitchItem(
                        writeNotificationState,
                        stringResource(R.string.title_notification),
                        R.drawable.ic_settings_notification
                    ) {
                        if (it) {
                            // checkSelfPermission is compared against PERMISSION_GRANTED; any
                            // other result goes to the request path.
                            if (ContextCompat.checkSelfPermission(
                                    context,
                                    Manifest.permission.POST_NOTIFICATIONS
                                ) != PackageManager.PERMISSION_GRANTED
                            ) {
                                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                            } else {
                                // Here `it` is true, so the stored value becomes true and the
                                // refresh branch below runs.
                                writeNotificationState = it
                                context.setNotificationState(writeNotificationState)
                                val notificationHelper = NotificationHelper(context)

                                if (writeNotificationState) {
                                    notificationHelper.refreshNotification(OverlaySettings.isOverlayFeatureEnabled(context))
                                } else {
                                    notificationHelper.cancelNotification()
                                }
                            }
                        } else {
                            // The off path needs no permission check. It stores false at once, so
                            // cancelNotification runs.
                            writeNotificationState = it
                            context.setNotificationState(writeNotificationState)
                            val notificationHelper = NotificationHelper(context)
                            if (writeNotificationState) {
                                notificationHelper.refreshNotification(OverlaySettings.isOverlayFeatureEnabled(context))
                            } else {
                                notificationHelper.cancelNotification()
                            }
                        }
                    }
                    SwitchItem(
                        lockScreenState,
                        stringResource(R.string.lock_screen_words),
                        R.drawable.ic_lockscren_word
                    ) {
                        // Updates the switch and stores the new lock-screen value on the main
                        // thread, in the same tap.
                        lockScreenState = it
                        context.setLockScreenEnabled(lockScreenState)
                    }
                    // stringResource can only be called during composition, so the title is read
                    // here and the onClick lambda captures it. The same string labels the row and
                    // becomes the "title" extra for WebActivity.
                    val title = stringResource(R.string.title_data_and_privacy)
                    // Starts WebActivity with "url" and "title" string extras; the activity is
                    // expected to read both keys.
                    ArrowItem(
                        title,
                        R.drawable.ic_settings_privacy,
                        onClick = {
                            val intent = Intent(context, WebActivity::class.java)
                            intent.putExtra("url", "https://policy.example/privacy-policy.html")
                            intent.putExtra("title", title)
                            context.startActivity(intent)
                        }
                    )
                    ArrowItem(
                        title = stringResource(R.string.share_title),
                        iconRes = R.drawable.ic_settings_share,
                        onClick = {
                            AppIntentUtils.shareApp(context)
                        }
                    )
                    // Passes the app's own package name, so the store opens this app's listing.
                    ArrowItem(
                        title = stringResource(R.string.mine_score),
                        iconRes = R.drawable.ic_settings_score,
                        onClick = {
                            AppStoreNavigator.openStore(context, context.packageName)
                        }
                    )
                    // Calls checkForUpdate with the current context when the row is tapped.
                    ArrowItem(
                        title = stringResource(R.string.title_update),
                        iconRes = R.drawable.ic_settings_upgrade,
                        onClick = {
                            checkForUpdate(context)
                        }
                    )
                }
            }
            item {
                Spacer(Modifier.height(16.dp))
            }
        }

        Spacer(Modifier.height(16.dp))
    }
}

/**
 * The whole 56dp row is the click target. The weighted Spacer pushes the trailing arrow to the
 * right edge, leaving a 24dp leading and a 20dp trailing inset.
 */
@Composable
fun ArrowItem(title: String, iconRes: Int, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .height(56.dp)
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Spacer(Modifier.width(24.dp))
        Image(painter = painterResource(iconRes), contentDescription = null)
        Spacer(Modifier.width(12.dp))
        Text(
            text = title,
            fontSize = 14.sp,
            color = colorResource(R.color.pron_text_color),
            fontWeight = FontWeight.Medium
        )
        Spacer(Modifier.weight(1f))
        Image(painter = painterResource(R.drawable.ic_right_arrow2), contentDescription = null)
        Spacer(Modifier.width(20.dp))
    }
}

/**
 * Unlike ArrowItem, the row itself is not clickable; only the Switch reports changes. It shows
 * `checked` exactly as given, so the caller must update its own state in onCheckedChange or the
 * switch stays where it was.
 */
@Composable
fun SwitchItem(
    checked: Boolean,
    title: String,
    iconRes: Int,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier
            .height(56.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Spacer(Modifier.width(24.dp))
        Image(painter = painterResource(iconRes), contentDescription = null)
        Spacer(Modifier.width(12.dp))
        Text(
            text = title,
            fontSize = 14.sp,
            color = colorResource(R.color.pron_text_color),
            fontWeight = FontWeight.Medium
        )
        Spacer(Modifier.weight(1f))
        // 24dp of vertical padding on the Switch inside a fixed 56dp row; the row height, not the
        // padding, sets the row size.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = Modifier.padding(horizontal = 0.dp, vertical = 24.dp),
            colors = SwitchDefaults.colors(
                checkedTrackColor = colorResource(R.color.colorPrimary),
                uncheckedTrackColor = colorResource(R.color.color_4DA1A1A1)
            )
        )
        Spacer(Modifier.width(20.dp))
    }
}

/**
 * Composable because it reads LocalDensity, so it can only be called during composition, as the
 * avatar request does. Example: 138dp at density 3.0 gives 414f.
 */
@Composable
fun Dp.toPx(): Float = with(LocalDensity.current) { this@toPx.toPx() }
