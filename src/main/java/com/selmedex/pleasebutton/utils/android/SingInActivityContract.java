/*
 * An activity-result contract for Google sign-in: the caller hands in the sign-in Intent, and the
 * launcher's callback receives the account task.
 */
package com.selmedex.pleasebutton.utils.android;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

/**
 * Launches the sign-in Intent it is given and turns the result into the signed-in account task.
 */
public class SingInActivityContract extends ActivityResultContract<Intent, Task<GoogleSignInAccount>> {

    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, Intent signInIntent) {
        // The caller already built the sign-in Intent, so it is passed through unchanged.
        return signInIntent;
    }

    @Override
    public Task<GoogleSignInAccount> parseResult(int resultCode, @Nullable Intent intent) {
        // resultCode is not checked; success or failure is read from the returned Task.
        return GoogleSignIn.getSignedInAccountFromIntent(intent);
    }
}
