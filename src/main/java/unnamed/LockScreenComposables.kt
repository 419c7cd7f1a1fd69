/*
 * Builds a Compose lock screen: LockScreenApp places a horizontal pager of cards under a top layer
 * that shows the title and subtitle. Each page is either a word card or a compliment card. A word
 * card has a screen-sized background image, the word, its pronunciation, a sample, an optional
 * translation and action buttons. A compliment card asks the user to continue tomorrow. Clicks on
 * a word card pass back that card's model, so the caller owns the paraphrased and favourite flags
 * and returns them through the list. The pager's background starts black and turns transparent
 * once a word card's image loads, and pages fade by their distance from the centre while swiped.
 */
package unnamed

import android.text.TextUtils
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.Card
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImagePainter
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import coil.size.Scale
import com.google.accompanist.insets.systemBarsPadding
import com.google.accompanist.pager.ExperimentalPagerApi
import com.google.accompanist.pager.HorizontalPager
import com.google.accompanist.pager.calculateCurrentOffsetForPage
import com.google.accompanist.pager.rememberPagerState
import kotlin.math.absoluteValue

/**
 * Fills its box with an image that Coil loads from imageUri, drawn cropped to the bounds. It
 * reports the painter's load state through the three optional callbacks, in the order loading,
 * error, success; a null callback is skipped.
 */
@Composable
fun BackgroundImageLayer(
    imageUri: String? = null,
    onParaphraseClick: (() -> Unit)? = null,
    onReadClick: (() -> Unit)? = null,
    onFavoriteClick: (() -> Unit)? = null,
) {
    Box(modifier = Modifier.systemBarsPadding(enabled = false).fillMaxSize()) {
        val configuration = LocalConfiguration.current
        val density = LocalDensity.current
        // Screen size is converted from dp to pixels so Coil decodes at the display's resolution;
        // for example, 360 dp at a density of 3 gives 1080 px.
        val width = with(density) { configuration.screenWidthDp.dp.roundToPx() }
        val height = with(density) { configuration.screenHeightDp.dp.roundToPx() }
        val context = LocalContext.current.applicationContext

        // One drawable serves three roles: the placeholder while loading, the error image, and the
        // fallback when imageUri is null. Scale.FILL decodes so the image covers width by height,
        // and ContentScale.Crop then trims it to the bounds.
        val painter = rememberAsyncImagePainter(
            model = ImageRequest.Builder(context)
                .data(imageUri)
                .placeholder(R.drawable.lock_screen_2)
                .error(R.drawable.lock_screen_2)
                .fallback(R.drawable.lock_screen_2)
                .crossfade(200)
                .allowHardware(true)
                .scale(Scale.FILL)
                .size(width, height)
                .build()
        )

        Image(
            painter = painter,
            contentDescription = null,
            modifier = Modifier.systemBarsPadding(enabled = false).fillMaxSize(),
            contentScale = ContentScale.Crop,
        )

        // Each image state is reported to its own callback; loading also shows a spinner
        when (painter.state) {
            is AsyncImagePainter.State.Loading -> {
                // These calls happen while composing, so each recomposition in the same state
                // calls the callback again. A callback that only sets a state to a fixed value,
                // like the pager's, is unaffected by the repeats.
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                onParaphraseClick?.invoke()
            }
            is AsyncImagePainter.State.Error -> onReadClick?.invoke()
            is AsyncImagePainter.State.Success -> onFavoriteClick?.invoke()
            else -> {}
        }
    }
}

/**
 * Stacks the word content upward from the bottom edge: the word, the pronunciation row, an
 * optional translation, the highlighted sample, the action row and the up button. It keeps no
 * state. The paraphrased and favourite flags only pick icons and decide whether the translation
 * shows, and every click goes straight to its callback.
 */
@Composable
fun BottomContentLayer(
    word: String,
    symbol: String,
    sample: String,
    translation: String = "",
    isParaphrased: Boolean = false,
    isFavorite: Boolean = false,
    onParaphraseClick: () -> Unit,
    onReadClick: () -> Unit,
    onFavoriteClick: () -> Unit,
    onSpeakClick: () -> Unit,
    onMoreClick: () -> Unit = {},
) {
    Column(
        verticalArrangement = Arrangement.Bottom,
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 16.dp, top = 56.dp, end = 16.dp, bottom = 8.dp)
    ) {
        Text(
            word,
            color = Color.White,
            fontSize = 42.sp,
            fontWeight = FontWeight.Bold,
        )

        // The fixed 34 dp height minus the 10 dp top padding leaves 24 dp, which matches the speak
        // button's size.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .requiredHeight(34.dp)
                .wrapContentWidth()
                .padding(top = 10.dp)
        ) {
            IconButton(
                onClick = onSpeakClick,
                modifier = Modifier.size(24.dp, 24.dp),
            ) {
                Icon(imageVector = Icons.Default.PlayArrow, contentDescription = null, tint = Color.White)
            }
            Text(
                symbol,
                modifier = Modifier.padding(start = 10.dp),
                color = Color.White.copy(alpha = 0.6f),
                fontSize = 12.sp,
            )
        }

        // TextUtils.isEmpty is true for null or zero length, so the translation shows only when it
        // has text and isParaphrased is set. For example, translation "" with isParaphrased true
        // shows nothing.
        if (!TextUtils.isEmpty(translation) && isParaphrased) {
            Text(
                translation,
                modifier = Modifier.padding(top = 8.dp),
                color = Color.White,
                fontSize = 14.sp,
            )
        }

        // The sample sentence with every occurrence of the word highlighted
        val annotatedSample = buildAnnotatedString {
            // Splitting on the word leaves one more part than there are matches, so the word is
            // put back in yellow after every part but the last. For sample "a cat, the cat" and
            // word "cat", the parts are "a ", ", the " and "". That gives white "a ", yellow
            // "cat", white ", the ", yellow "cat". Matching is case-sensitive, so "Cat" stays
            // white.
            val parts = sample.split(word)
            parts.forEachIndexed { index, part ->
                withStyle(SpanStyle(color = Color.White)) {
                    append(part)
                }
                if (index < parts.size - 1) {
                    withStyle(SpanStyle(color = Color(0xFFFFDD10))) {
                        append(word)
                    }
                }
            }
        }
        Text(
            annotatedSample,
            modifier = Modifier.padding(top = 16.dp),
            color = Color.White,
            fontSize = 12.sp,
        )

        Row(
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .padding(start = 24.dp, top = 40.dp, end = 24.dp)
                .fillMaxWidth()
                .height(38.dp)
        ) {
            // The paraphrase icon only reflects isParaphrased; flipping it is up to the caller
            // through onParaphraseClick.
            IconButton(onClick = onParaphraseClick) {
                Image(
                    painter = if (isParaphrased) {
                        painterResource(id = R.drawable.ic_lock_screen_paraphrase_checked)
                    } else {
                        painterResource(id = R.drawable.ic_lock_screen_paraphrase_unchecked)
                    },
                    contentDescription = null,
                )
            }

            // The translucent pill comes from the background modifier, drawn behind the Button's
            // own surface. The required sizes fix it at 64 by 38 dp whatever the row's
            // constraints.
            Button(
                onClick = onReadClick,
                modifier = Modifier
                    .background(
                        Color(0xFFD8D8D8).copy(alpha = 0.29f),
                        RoundedCornerShape(31.dp, 31.dp, 31.dp, 31.dp)
                    )
                    .then(Modifier.requiredHeight(38.dp).then(Modifier.requiredWidth(64.dp))),
                contentPadding = PaddingValues(0.dp),
            ) {
                Icon(imageVector = Icons.Default.Done, contentDescription = null)
            }

            // The favourite icon comes from the isFavorite value the caller passes in.
            IconButton(onClick = onFavoriteClick) {
                Image(
                    painter = if (isFavorite) {
                        painterResource(id = R.drawable.ic_lock_screen_word_favorited)
                    } else {
                        painterResource(id = R.drawable.ic_lock_screen_word_un_favorite)
                    },
                    contentDescription = null,
                )
            }
        }

        // The 43 dp height minus the 23 dp top padding leaves 20 dp for the up button, which is
        // centred horizontally.
        Row(
            horizontalArrangement = Arrangement.Center,
            modifier = Modifier
                .fillMaxWidth()
                .height(43.dp)
                .padding(top = 23.dp)
                .systemBarsPadding(enabled = false)
        ) {
            UpImageButton(onClick = onMoreClick)
        }
    }
}

/**
 * Guide image shown over the first word card. It is centred vertically and pushed to the end edge,
 * and the 28 dp bottom padding lifts its centre 14 dp above the middle of the screen.
 */
@Composable
fun CenterContentLayer() {
    Column(
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.End,
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 28.dp)
    ) {
        Image(
            painter = painterResource(id = R.drawable.ic_lock_screen_guide),
            contentDescription = null,
        )
    }
}

/**
 * Closing-page content stacked at the bottom: an image, a two-line message, a check button and the
 * up button. It uses systemBarsPadding with its default enabled flag, while the other layers pass
 * enabled = false.
 */
@Composable
fun ComplimentBottomContent(
    onClick: () -> Unit = {},
    onLongClick: () -> Unit = {},
) {
    Column(
        verticalArrangement = Arrangement.Bottom,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.systemBarsPadding().fillMaxSize()
    ) {
        Image(
            painter = painterResource(id = R.drawable.icon_lock_screen_compliment),
            contentDescription = null,
            modifier = Modifier.width(100.dp).aspectRatio(1f),
        )

        // Two lines at a 56 sp line height make the message at most about 112 sp tall, plus 16 dp
        // of padding above and below.
        Text(
            "Continue learning\ntomorrow",
            modifier = Modifier.padding(top = 16.dp, bottom = 16.dp),
            color = Color.White,
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = 56.sp,
            maxLines = 2,
        )

        Button(onClick = onClick) {
            Icon(imageVector = Icons.Default.Check, contentDescription = null)
        }

        UpImageButton(onClick = onLongClick)
    }
}

/**
 * Compliment page: the background image with no state callbacks, so it never changes the pager
 * colour, under the bottom content. onParaphraseClick drives the check button and onReadClick
 * drives the up button.
 */
@Composable
fun ComplimentCard(
    modifier: Modifier,
    imageUri: String? = null,
    onParaphraseClick: () -> Unit = {},
    onReadClick: () -> Unit = {},
) {
    Card(
        modifier = modifier,
        backgroundColor = Color.Black,
        contentColor = Color.Black,
    ) {
        //Layer: Background layer
        BackgroundImageLayer(imageUri = imageUri)

        ComplimentBottomContent(
            onClick = onParaphraseClick, onLongClick = onReadClick
        )
    }
}

/**
 * Shows one page per model and picks a card by model type, binding the caller's callbacks to it; a
 * model of any other type gets an empty page.
 */
@OptIn(ExperimentalPagerApi::class)
@Composable
fun HorizontalPagerWithOffsetTransition(
    lockScreenModelList: List<LockScreenModel>,
    onParaphraseClick: (WordLockScreenModel) -> Unit,
    onReadClick: (WordLockScreenModel) -> Unit,
    onFavoriteClick: (WordLockScreenModel) -> Unit,
    onSpeakClick: (WordLockScreenModel) -> Unit,
    onMoreClick:() -> Unit = {},
    onDismiss: () -> Unit = {},
    onPageChanged: (Int, Float, Int) -> Unit = { _, _, _ -> },
    isFirstEnabled:Boolean = false,
) {
    val pagerState = rememberPagerState()
    // Reading the pager state here makes this function recompose as the offset changes during a
    // swipe. Each recomposition reports currentPage, the offset and targetPage again.
    onPageChanged(pagerState.currentPage, pagerState.currentPageOffset, pagerState.targetPage)

    // Background colour of the whole pager, kept across recompositions. It starts black, and
    // onImageSuccess sets it to transparent the first time any word card's image loads. Nothing in
    // this file sets it back to black.
    val colorState = remember {
        mutableStateOf(Color.Black)
    }
    val onImageSuccess: () -> Unit = { setColor(colorState, Color.Transparent) }

    HorizontalPager(
        count = lockScreenModelList.size,
        modifier = Modifier
            .systemBarsPadding(enabled = false)
            .fillMaxSize()
            .background(getColor(colorState)),
        state = pagerState,
    ) { page ->
        System.out.print("LockScreen:isFirst:$isFirstEnabled, page:$page \n")
        val pageModifier = Modifier
            .systemBarsPadding(enabled = false)
            .fillMaxSize()
            .graphicsLayer {
                // Distance of this page from the settled position, in pages: 0 when centred and
                // 0.5 halfway through a swipe. Alpha is 1 minus that value, clamped, so 0.5 gives
                // half opacity and a page one or more away is invisible.
                val pageOffset = calculateCurrentOffsetForPage(page).absoluteValue
                alpha = 1f - pageOffset.coerceIn(0f, 1f)
            }
        if (page < lockScreenModelList.size) {
            when (val model = lockScreenModelList[page]) {

                is WordLockScreenModel -> {
                    // The dismiss callback becomes the card's up button. The guide overlay appears
                    // only on page 0, and only when isFirstEnabled is set.
                    WordCard(
                        modifier = pageModifier,
                        lockScreenModel = model,
                        imageUri = model.imageUri,
                        onParaphraseClick = onParaphraseClick,
                        onReadClick = onReadClick,
                        onFavoriteClick = onFavoriteClick,
                        onSpeakClick = onSpeakClick,
                        onMoreClick = onDismiss,
                        onImageSuccess = onImageSuccess,
                        isFirst = isFirstEnabled && page == 0
                    )
                }
                is ComplimentLockScreenModel -> {
                    // The compliment card's check button goes to onMoreClick, and its up button
                    // goes to onDismiss.
                    ComplimentCard(
                        modifier = pageModifier,
                        imageUri = model.imageUri,
                        onParaphraseClick = onMoreClick,
                        onReadClick = onDismiss,
                    )
                }
                else -> {}
            }
        }
    }
}

/**
 * Reads the colour state while composing, so the pager recomposes when onImageSuccess changes it.
 */
fun getColor(state: MutableState<Color>): Color {
    return state.value
}

/**
 * The only writer of the pager colour is onImageSuccess in HorizontalPagerWithOffsetTransition.
 */
private fun setColor(state: MutableState<Color>, color: Color) {
    state.value = color
}

/**
 * Root screen: a black Scaffold that holds the pager with the time and date layered on top. The
 * callbacks are renamed on the way down. This function's onRefresh becomes the pager's onDismiss
 * and is reached through each card's up button. This function's onDismiss goes to the top layer's
 * detail icon.
 */
@Composable
fun LockScreenApp(
    title: String = "",
    subtitle: String = "",
    lockScreenModelList: List<LockScreenModel> = mutableListOf(),
    onParaphraseClick: (WordLockScreenModel) -> Unit = {},
    onReadClick: (WordLockScreenModel) -> Unit = {},
    onFavoriteClick: (WordLockScreenModel) -> Unit = {},
    onSpeakClick: (WordLockScreenModel) -> Unit = {},
    onMoreClick:() -> Unit = {},
    onDismiss: () -> Unit = {},
    onRefresh: () -> Unit = {},
    onPageChanged: (Int, Float, Int) -> Unit = { _, _, _ -> },
    isFirstEnabled:Boolean = false,
) {
    var modifier =  Modifier
        .systemBarsPadding(enabled = false)
        .background(Color.Black)
        .fillMaxSize()

    Scaffold(
        modifier = modifier,
        drawerBackgroundColor = Color.Black,
        drawerContentColor = Color.Black,
        backgroundColor = Color.Black,
        contentColor = Color.Black,
    ) { padding ->

        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The pager is composed first inside the shared Box, so TopContentLayer, composed
            // after it, draws over the cards.
            HorizontalPagerWithOffsetTransition(
                lockScreenModelList = lockScreenModelList,
                onParaphraseClick = onParaphraseClick,
                onReadClick = onReadClick,
                onFavoriteClick = onFavoriteClick,
                onSpeakClick = onSpeakClick,
                onMoreClick = onMoreClick,
                onDismiss = onRefresh,
                onPageChanged = onPageChanged,
                isFirstEnabled = isFirstEnabled,
            )
//        Layer: Top layer
            TopContentLayer(
                time = title,
                date = subtitle,
                onClick = onDismiss
            )
        }
    }
}

@Composable
fun TopContentLayer(
    time: String,
    date: String,
    onClick:() -> Unit = {},
) {
    // The column fills the screen. The time text's weight pushes the detail icon to the end of its
    // row, and the date's weight gives it all the height left in the column.
    Column(modifier = Modifier
        .fillMaxSize()
        .padding(start = 16.dp, top = 56.dp, end = 16.dp, bottom = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                time,
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 36.sp,
                fontWeight = FontWeight.Medium,
            )

            Image(
                painter = painterResource(R.drawable.ic_lock_screen_enter_detail),
                contentDescription = null,
                modifier = Modifier.clickable{
                    onClick()
                }
            )
        }
        Text(
            date,
            modifier = Modifier.weight(1f),
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}



/**
 * Up-arrow button used by both the word content and the compliment content.
 */
@Composable
fun UpImageButton(onClick: () -> Unit = {}) {
    IconButton(
        onClick = onClick,
    ) {
        Icon(
            painter = painterResource(id = R.drawable.ic_lock_screen_up),
            contentDescription = null,
            // Its own colours: a tint would hide the word on it.
            tint = Color.Unspecified
        )
    }
}


/**
 * Word page: the background image, which reports its load state through the three image callbacks,
 * under the word content built from lockScreenModel.data(). Each click is wrapped to pass this
 * card's model, so the caller learns which word was acted on. isParaphrased is read from the model
 * itself, while isFavorite comes from its data.
 */
@Composable
fun WordCard(
    modifier: Modifier,
    lockScreenModel: WordLockScreenModel,
    imageUri: String,
    onParaphraseClick: (WordLockScreenModel) -> Unit,
    onReadClick: (WordLockScreenModel) -> Unit,
    onFavoriteClick: (WordLockScreenModel) -> Unit,
    onSpeakClick: (WordLockScreenModel) -> Unit,
    onMoreClick: () -> Unit = {},
    onImageLoading: (() -> Unit)? = null,
    onImageError: (() -> Unit)? = null,
    onImageSuccess: (() -> Unit)? = null,
    isFirst:Boolean = false,
) {
    Card(
        modifier = modifier,
        backgroundColor = Color.Black,
        contentColor = Color.Black,
    ) {
        //Layer: Background layer
        BackgroundImageLayer(imageUri, onImageLoading, onImageError, onImageSuccess)

        val lockScreenDataTable = lockScreenModel.data()
        val word = lockScreenDataTable.word
        // A null pronunciation, sample or translation becomes an empty string. An empty
        // translation is then hidden even when paraphrased.
        val pron = lockScreenDataTable.pron.orEmpty()
        val def = lockScreenDataTable.def.orEmpty()

        val translation = lockScreenDataTable.translation.orEmpty()

        BottomContentLayer(
            word = word,
            symbol = pron,
            sample = def,
            translation = translation,
            isParaphrased = lockScreenModel.isParaphrased,
            isFavorite = lockScreenDataTable.isFavorite,
            onParaphraseClick = { onParaphraseClick(lockScreenModel) },
            onReadClick = { onReadClick(lockScreenModel) },
            onFavoriteClick = { onFavoriteClick(lockScreenModel) },
            onSpeakClick = { onSpeakClick(lockScreenModel) },
            onMoreClick = onMoreClick,
        )
        System.out.print("LockScreen:isFirst:$isFirst \n")

        // The guide overlay is composed last, so it draws above the bottom content.
        if (isFirst) {
            CenterContentLayer()
        }
    }
}
