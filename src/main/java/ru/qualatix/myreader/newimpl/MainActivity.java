/*
 * Base activity for screens tied to one account: it takes the account and a pro flag from the
 * launching intent, reloads the stored account in the background and starts a sync when its
 * lastUpdated is 0. Switching accounts, whether through a new intent or through the account
 * picker's result, saves or reads the selected account, then finishes this activity and restarts
 * the same concrete subclass with the new account and the pro flag. The account and pro fields are
 * the shared state that all of these paths read. Cache clearing asks for confirmation before
 * running a clear task for the current account.
 */
package ru.qualatix.myreader.newimpl;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.app.FragmentActivity;

import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.R;
import ru.qualatix.myreader.about.NewInstallActivity;
import ru.qualatix.myreader.accounts.AccountsActivity;
import ru.qualatix.myreader.model.Account;
import ru.qualatix.myreader.progress.ProgressDialog;
import ru.qualatix.myreader.services.ClearDataTask;
import ru.qualatix.myreader.system.SyncService;
import ru.qualatix.task.AsTask;
import ru.qualatix.task.TaskExecutor;

/**
 * Базовая Activity для всех активити, связанных с конкретным аккаунтом
 */
public abstract class MainActivity extends FragmentActivity {
    /**
     * Request code used by selectAccount; onActivityResult reacts only to this code.
     */
    public static final int GET_ACCOUNT_REQUEST_CODE = 1;

    /**
     * Account copy read from the launching intent in onCreate; it is not replaced afterwards,
     * because a switch restarts the activity instead.
     */
    protected Account account;

    /**
     * Pro flag from the launching intent, false when absent; it is passed on to every restart and
     * to the account picker.
     */
    protected boolean pro;

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Only an intent that carries an account extra whose id differs from the current one
        // starts a switch; the same id leaves the screen unchanged.
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("account")) {
            final Account newAccount = (Account)intent.getExtras().getSerializable("account");
            if (account.id != newAccount.id) {
                new AsTask<Void, Void, Account>(TaskExecutor.DEFAULT_EXECUTOR, Process.THREAD_PRIORITY_FOREGROUND) {
                    @Override
                    protected String getLabel() {
                        return "MainActivity/ChangeAccount";
                    }

                    @Override
                    protected Account doInBackground(Void... arg0) {
                        // сохраняем новый аккаунт и загружаем его из базы (у нас была старая копия)
                        ValraZo.getSettings().setSelectedAccountId(newAccount.id);
                        return ValraZo.getReadDao().getAccount(newAccount.id);
                    }

                    @Override
                    protected void onPostExecute(Account account) {
                        // Finishing before starting the same subclass replaces this screen instead
                        // of stacking a second copy, and the account reloaded from the database,
                        // not the intent's copy, goes into the extras.
                        super.onPostExecute(account);
                        finish();
                        startActivity(new Intent(MainActivity.this, MainActivity.this.getClass())
                                .putExtra("account", account).putExtra("pro", pro));
                    }
                }.execute();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NewInstallActivity.checkInstall(this);

        Intent intent = getIntent();
        account = (Account)intent.getSerializableExtra("account");
        pro = intent.getBooleanExtra("pro", false);

        (new AsTask<Void, Void, Account>(TaskExecutor.DEFAULT_EXECUTOR, Process.THREAD_PRIORITY_BACKGROUND) {
            @Override
            protected String getLabel() {
                return "MainActivity/LoadAccount";
            }

            @Override
            protected Account doInBackground(Void... arg0) {
                return ValraZo.getReadDao().getAccount(account.id);
            }

            @Override
            protected void onPostExecute(Account account) {
                super.onPostExecute(account);

                if (account != null) {
                    if (account.lastUpdated == 0) {
                        SyncService.startSync(account.id, MainActivity.this);
                    }
                }
            }
        }).execute();
    }

    protected void selectAccount() {
        Intent intent = new Intent(MainActivity.this, AccountsActivity.class);
        intent.putExtra("pro", pro);
        startActivityForResult(intent, GET_ACCOUNT_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code and data are ignored and the selection is read back from settings, so a
        // cancelled picker takes the same path as a confirmed one.
        if(requestCode == GET_ACCOUNT_REQUEST_CODE) {
            // перезагружаем выбранный аккаунт
            (new AsTask<Void, Void, Account>(TaskExecutor.DEFAULT_EXECUTOR, Process.THREAD_PRIORITY_FOREGROUND) {
                @Override
                protected String getLabel() {
                    return "MainActivity/ReloadAccount";
                }

                @Override
                protected Account doInBackground(Void... arg0) {
                    return ValraZo.getSettings().getSelectedAccount();
                }

                @Override
                protected void onPostExecute(Account account) {
                    super.onPostExecute(account);

                    // With no selected account there is nothing to show, so the activity just
                    // finishes; an unchanged id keeps this activity as it is.
                    if (account == null) {
                        finish();
                    } else {
                        if (account.id != MainActivity.this.account.id) {
                            finish();
                            startActivity(new Intent(MainActivity.this, MainActivity.this.getClass())
                                    .putExtra("account", account).putExtra("pro", pro));
                        }
                    }
                }
            }).execute();
        }
    }


    /**
     * Очистить закэшированные данные аккаунта.
     */
    protected void clearCache() {
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.menu_clear_cache)
                .setMessage(R.string.really_clear_cache)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The task receives the id of the account held when yes is pressed; the
                        // negative button's null listener only dismisses the dialog.
                        ProgressDialog.showProgressDialog(MainActivity.this, new ClearDataTask(account.id));
                    }
                }).setNegativeButton(R.string.no, null).show();
    }

}
