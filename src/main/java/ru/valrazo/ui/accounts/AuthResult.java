/*
 * Immutable result of one sign-in: an account on success, otherwise an exception or an error text.
 */
package ru.valrazo.ui.accounts;

import ru.qualatix.myreader.model.Account;

final class AuthResult {
    public final Account account;
    public final Exception exc;
    public final String error;

    AuthResult(Account account, Exception exc, String error) {
        this.account = account;
        this.exc = exc;
        this.error = error;
    }
}
