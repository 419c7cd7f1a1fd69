/*
 * Shows the saved dictionary favorites as a list, and swaps in an empty view when there are none.
 * onCreate binds the layout, sets up the toolbar, gets FavoritesViewModel and calls load before
 * attaching observers, so every favorites update flows into updateList. The adapter is built on
 * the first update and reused after that through updateData. A history click from the view model
 * opens a result screen with the item's id, and that screen's return triggers a refresh.
 */
package com.lorrovia.translate.ui.favorites

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.lorrovia.dictionary.translate.R
import com.lorrovia.lib.base.activity.BaseActivity
import com.lorrovia.translate.ui.dictionary.favorites.room.DictionaryCollect
import com.lorrovia.translate.ui.dictionary.favorites.room.DictionaryHistory
import kotlinx.coroutines.launch
import unnamed.ActivityFavoritesBinding
import unnamed.Analytics4
import unnamed.DimenUtils
import unnamed.DispatcherProvider
import unnamed.FavoritesAdapter
import unnamed.FavoritesViewModel
import unnamed.ResultContract
import unnamed.SpacingItemDecoration
import unnamed.ColorUtils
import unnamed.runSafely

class FavoritesActivity : BaseActivity() {

    private lateinit var binding: ActivityFavoritesBinding

    override fun isFitSystemWindow(): Boolean = false

    private var favoritesViewModel: FavoritesViewModel? = null

    private var mFavoritesAdapter: FavoritesAdapter? = null

    private var mEmptyView: View? = null

    /**
     * Registered as a property initializer so it exists before the activity starts. The returned
     * result is ignored, so any return, whatever its code, refreshes the list.
     */
    private val translateResultLauncher =
        registerForActivityResult(ResultContract()) {
            favoritesViewModel?.refresh(applicationContext)
        }

    private fun hideEmptyView() {
        mEmptyView?.visibility = View.GONE
    }

    private fun initObserverFavorites() {
        favoritesViewModel?.also {
            it.getFavorites().observe(this) { list ->
                updateList(list)
            }
            // Null emissions are skipped, and only a non-null history item opens the result
            // screen.
            it.getHistoryClicks().observe(this) { history: DictionaryHistory? ->
                history?.also { item ->
                    translateResultLauncher.launch(item.id)
                }
            }
        }
    }

    private fun initView() {
        val titleColor = ColorUtils.getColor(applicationContext, R.color.color_222222)
        binding.toolbar.tvTitle.setTextColor(titleColor)

        binding.toolbar.btnBack.setOnClickListener {
            onClickBack()
        }
        binding.toolbar.tvTitle.setText(R.string.title_favorite)
        binding.toolbar.tvTitle.visibility = View.VISIBLE
        binding.toolbar.btnRight.visibility = View.GONE
        binding.toolbar.btnMore.visibility = View.GONE
    }

    private fun onClickBack() {
        onBackPressed()
    }

    /**
     * 显示空View
     */
    private fun showEmptyView() {
        // The stub is inflated only the first time it is needed, and the view is cached in
        // mEmptyView. The null-safe calls below do nothing if it is still null.
        if (mEmptyView == null) {
            runSafely {
                mEmptyView = binding.emptyViewStub.inflate()
            }
        }
        mEmptyView?.visibility = View.VISIBLE
        mEmptyView?.setOnClickListener {
            // Tapping the empty view closes this screen with a success result.
            setResult(RESULT_OK)
            finish()
        }
    }

    /**
     * 更新空View
     */
    private fun updateEmptyView(size: Int) {
        // A null list arrives here as size 0, so it shows the empty view as well.
        if (size == 0) {
            showEmptyView()
            binding.recyclerFavorites.visibility = View.GONE
        } else {
            hideEmptyView()
            binding.recyclerFavorites.visibility = View.VISIBLE
        }
    }

    /**
     * 更新字典收藏数据.
     */
    private fun updateList(list: List<DictionaryCollect>?) {
        binding.recyclerFavorites.apply {
            // Only the first update sets up the adapter, layout manager and spacing decoration.
            // Later updates pass the list to the existing adapter, so decorations do not stack.
            if (mFavoritesAdapter == null) {
                mFavoritesAdapter = FavoritesAdapter(list, favoritesViewModel)
                adapter = mFavoritesAdapter
                layoutManager = LinearLayoutManager(context)
                val spacing = DimenUtils.getDimen(
                    context.resources,
                    R.dimen.dp16
                ).toInt()
                addItemDecoration(
                    SpacingItemDecoration(
                        spacing, spacing
                    )
                )
            } else {
                mFavoritesAdapter?.updateData(list)
            }
        }
        updateEmptyView(list?.size ?: 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFavoritesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        this.initView()
        // ViewModelProvider scoped to this activity returns the same instance across configuration
        // changes.
        favoritesViewModel =
            ViewModelProvider(this)[FavoritesViewModel::class.java]
        favoritesViewModel?.also {
            it.load(applicationContext, true)
        }
        this.initObserverFavorites()
        (lifecycleScope).launch(DispatcherProvider.main()) {
            Analytics4.logEvent(
                this@FavoritesActivity, "Trans_start_learn", mapOf(
                    "moduleType" to "module_favorite"
                )
            )
        }
    }
}
