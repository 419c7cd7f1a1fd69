package unnamed

import android.accounts.Account
import android.accounts.AccountManager
import android.content.ContentResolver
import android.content.Context
import android.os.Bundle
import com.lorrovia.dictionary.translate.R

/**
 * Registers the app's sync account so the sync framework binds AccountSyncService periodically.
 * Account type and authority match res/xml/authenticator.xml and res/xml/sync_adapter.xml.
 */
object SyncAccountHelper {

    const val ACCOUNT_TYPE = "com.lorrovia.dictionary.translate.account"
    const val AUTHORITY = "com.lorrovia.dictionary.translate.sync"

    // One hour between periodic syncs.
    private const val SYNC_INTERVAL_SECONDS = 3600L

    fun register(context: Context) {
        val account = Account(context.getString(R.string.app_name), ACCOUNT_TYPE)
        val accountManager = AccountManager.get(context)
        // Returns false when the account is already there; the sync settings are set again anyway.
        accountManager.addAccountExplicitly(account, null, null)
        ContentResolver.setIsSyncable(account, AUTHORITY, 1)
        ContentResolver.setSyncAutomatically(account, AUTHORITY, true)
        ContentResolver.addPeriodicSync(account, AUTHORITY, Bundle.EMPTY, SYNC_INTERVAL_SECONDS)
    }
}
