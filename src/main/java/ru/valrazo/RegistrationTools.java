package ru.valrazo;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import ru.qualatix.myreader.R;
import ru.valrazo.data.Queries;
import ru.valrazo.data.contentproviders.ContentProvider;
import ru.valrazo.data.dao.ReadDao;

public final class RegistrationTools {
    public static final String PRO_PACKAGE = "ru.qualatix.myreaderpro";

    public static AdView addAdView(Activity ctx, ViewGroup main, Integer pos) {
        return addAdView(ctx, main, pos, AdSize.BANNER);
    }

    /**
     * Registration entry that marks the whole app as paid; both checks look for it with
     * List.contains, so the match is case-sensitive.
     */
    public static final String ALL = "all";

    public static AdView addAdView(Activity ctx, ViewGroup main, Integer pos, AdSize type) {
        final AdView ads = new AdView(ctx, type, "YOUR_ADMOB_PUBLISHER_ID");

        final LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ads.setLayoutParams(layParams);
        // A null position appends the banner as the last child; otherwise it is inserted at that
        // index.
        if (pos == null) {
            main.addView(ads);
        } else {
            main.addView(ads, pos);
        }
        ads.loadAd(new AdRequest());

        return ads;
    }

    public static void removeAdView(AdView ads, ViewGroup main) {
        main.removeView(ads);
    }

    public static boolean isPaidVersion(Context ctx) {
        List<String> reg = getRegistered(ctx);
        boolean res = reg.contains(ALL);
        // This call needs the KILL_BACKGROUND_PROCESSES permission, and it runs only after the
        // registration list has been read.
        if (android.os.Build.VERSION.SDK_INT >= 8) {
            ActivityManager mg = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            mg.killBackgroundProcesses(PRO_PACKAGE);

        }

        return res;
    }

    public static boolean isProVersion(final Context ctx) {
        // A one-element array lets the anonymous callback below set the result, since it can only
        // capture final locals.
        final boolean[] bool = new boolean[]{false};
        List<String> reg1 = getRegistered(ctx);
        boolean isPaid = reg1.contains(ALL);
        if (isPaid) {
            bool[0] = true;
        }
        if (!bool[0] && reg1.size() > 0) {
            final String reg = reg1.get(0);
            ValraZo.getReadDao().processCursor(ctx, ContentProvider.CONTENT_URI_ACCOUNT, Queries.AccountQuery.PROJECTION, null, null, null, new ReadDao.CursorProcessor() {
                @Override
                public void process(Cursor c) {
                    if (reg.equalsIgnoreCase(c.getString(2))) {
                        bool[0] = true;
                    }
                }
            });
        }
        if (android.os.Build.VERSION.SDK_INT >= 8) {
            ActivityManager mg = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            mg.killBackgroundProcesses(PRO_PACKAGE);
        }
        return bool[0];
    }


    private static List<String> getRegistered(Context ctx) {
        if (!isProInstalled(ctx)) {
            return Collections.emptyList();
        }
        List<String> reg = new LinkedList<String>();

        Cursor link = ctx.getContentResolver().query(Uri.parse("content://ru.qualatix.myreader.Reg/reg"), new String[]{"mail"}, null, null, null);
        try {
            while (link.moveToNext()) {
                reg.add(link.getString(0));
            }
        } finally {
            link.close();
        }
        return reg;
    }

    public static boolean isProInstalled(Context ctx) {
        try {
            // Arrays.equals needs the same signatures, in the same count and order, in both
            // packages.
            Signature[] sigs = ctx.getPackageManager().getPackageInfo(R.class.getPackage().getName(), PackageManager.GET_SIGNATURES).signatures;
            try {
                Signature[] proSigs = ctx.getPackageManager().getPackageInfo(PRO_PACKAGE, PackageManager.GET_SIGNATURES).signatures;
                return Arrays.equals(sigs, proSigs);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup of this app's own package is turned into an unchecked exception
            // rather than a false result.
            throw new RuntimeException("Strange error. Can't find package with name=" + R.class.getPackage().getName());
        }
    }
}
