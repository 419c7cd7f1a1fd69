/*
 * Loader callbacks for SignInHubActivity. The loader they create is a zbc over every
 * GoogleApiClient. When it finishes, the activity's result is set from the values that zba and zbb
 * read from the activity, and the activity is finished; a reset does nothing.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

import unnamed.iu2;
import unnamed.ju2;

final class zbw implements ju2.a {
    final SignInHubActivity zba;

    @Override
    public final iu2 onCreateLoader(int i, Bundle bundle) {
        return new zbc(zba, GoogleApiClient.getAllClients());
    }

    @Override
    public final void onLoadFinished(iu2 loader, Object obj) {
        this.zba.setResult(SignInHubActivity.zba(zba), SignInHubActivity.zbb(zba));
        zba.finish();
    }

    @Override
    public final void onLoaderReset(iu2 loader) {
    }

    public zbw(SignInHubActivity activity, final zbv callbacks) {
        super();
        this.zba = activity;
    }
}
