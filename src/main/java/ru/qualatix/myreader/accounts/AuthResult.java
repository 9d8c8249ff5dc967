/*
 * Carries the outcome of one authentication: an account on success, or an exception or error
 * message on failure.
 */
package ru.qualatix.myreader.accounts;

import ru.qualatix.myreader.model.Account;

class AuthResult {
   public final Account account;
   public final Exception exc;
   public final String error;

   AuthResult(Account account, Exception exc, String error) {
      this.account = account;
      this.exc = exc;
      this.error = error;
   }
}
