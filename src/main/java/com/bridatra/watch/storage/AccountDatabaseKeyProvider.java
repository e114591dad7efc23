/*
 * Forwards every passphrase request to the installation-wide provider, so any account id,
 * including null, gets that same shared passphrase.
 */
package com.bridatra.watch.storage;

import android.content.Context;

@Deprecated
public final class AccountDatabaseKeyProvider implements DatabaseKeyProvider {
    private final InstallationDatabaseKeyProvider delegate;

    public AccountDatabaseKeyProvider(Context context) {
        delegate = new InstallationDatabaseKeyProvider(context);
    }

    @Override
    public byte[] passphraseForAccount(String accountId) {
        return delegate.passphraseForAccount(accountId);
    }
}
