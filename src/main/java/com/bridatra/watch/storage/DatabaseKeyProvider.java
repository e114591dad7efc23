/*
 * Supplies the raw passphrase bytes that open an account's database.
 */
package com.bridatra.watch.storage;

public interface DatabaseKeyProvider {
    byte[] passphraseForAccount(String accountId);
}
