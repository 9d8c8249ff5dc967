/*
 * Detects a first run or an app update by comparing the installed version code with one stored in
 * default preferences, and shows a welcome screen after an update. checkInstall is the entry point
 * and is called with an activity. It starts this activity with an update extra only when a
 * previously stored code differs from the current one. The activity picks update or new-install
 * text by that extra, then wires icons and buttons to external pages: store, feedback, two social
 * profiles, and two addresses taken from string resources.
 */
package ru.qualatix.myreader.about;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ru.qualatix.common.RegistrationTools;
import ru.qualatix.myreader.R;

public class NewInstallActivity extends Activity
{

	/**
	 * Same lookup as the about screen's helper: it returns the fixed package's versionName, or
	 * null after logging when the package is missing.
	 */
	public static String getVersionName(Context ctx)
	  {
	    PackageManager packageManager = ctx.getPackageManager();

	    String versionName = null;
	    try
	      {
		PackageInfo pi = packageManager.getPackageInfo("ru.qualatix.myreader", 0);
		versionName = pi.versionName;
	      }
	    catch (PackageManager.NameNotFoundException e)
	      {
		Log.e("ValraZo", "Error while getting version Name: " + e.toString(), e);
		return null;
	      }
	    return versionName;
	  }

	
	/**
	 * Returns 0 when the package is not found, the same value checkInstall treats as nothing
	 * stored.
	 */
	public static int getVersionCode(Context ctx)
	  {
	    PackageManager packageManager = ctx.getPackageManager();

 	    int versionCode = 0;
	    try
	      {
		PackageInfo pi = packageManager.getPackageInfo("ru.qualatix.myreader", 0);
		versionCode = pi.versionCode;
	      }
	    catch (PackageManager.NameNotFoundException e)
	      {
		Log.e("ValraZo", "Error while getting version Name: " + e.toString(), e);
		return 0;
	      }
	    return versionCode;
	  }	
	
	/**
	 * Stores the current version code on first run and shows the
	 * update screen when the version code has changed since the last run.
	 */
	public static void checkInstall(Activity ctx)
      {
	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);

	int currentVersionCode = getVersionCode(ctx);

	// A stored 0 or an absent key marks the first run: the current code is stored and no screen is
	// shown. If getVersionCode itself returned 0, then 0 is stored again and every later call
	// takes this branch, so the update screen never appears.
	if (sp.getInt("last_version_code", 0) == 0 )
          {
	    SharedPreferences.Editor edit = sp.edit();
	    edit.putInt("last_version_code", currentVersionCode);
	    edit.commit();
          }
	else if(sp.getInt("last_version_code", 0) != currentVersionCode)
          {

	    // Example: stored 41 and current 42 starts the update screen and then stores 42, so the
	    // screen shows once per version change. A downgrade also differs from the stored code and
	    // triggers it too.
	    Intent intent = new Intent(ctx, NewInstallActivity.class);
	    // onCreate checks only that this key exists, not its value.
	    intent.putExtra("update", true);
	    ctx.startActivity(intent);
	    
	    SharedPreferences.Editor edit = sp.edit();
	    edit.putInt("last_version_code", currentVersionCode);
	    edit.commit();            
          }
      }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.new_install);
    
    String ver = getVersionName(this);
    
    if(ver != null)
      {
        TextView appName = (TextView) findViewById(R.id.appName);
        appName.setText(appName.getText() + " v. " + ver);
      }

      TextView main = (TextView) findViewById(R.id.tv_authors);
      
      // Without extras, or without the update key, the new-install text is shown.
      if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("update") )
        {
          main.setText(R.string.you_ve_just_installed_update);
        }
      else
        {
          main.setText(R.string.you_ve_just_installed_new);
        }
      
      Button btnFeatures = (Button) findViewById(R.id.btn_features);
      Button btnNew = (Button) findViewById(R.id.btn_whats_new);
      
      ImageView btnRate = (ImageView) findViewById(R.id.ico_star);
      btnRate.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          // RegistrationTools.isPaidVersion decides between two store listings.
          if(RegistrationTools.isPaidVersion(NewInstallActivity.this))
            {
              startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.android.com/details?id=ru.qualatix.myreaderpro")));
            }
          else
            {
              startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.android.com/details?id=ru.qualatix.myreader")));
            }
        }
      });
      
      ImageView btnFeedback = (ImageView) findViewById(R.id.ico_feedback);      
      btnFeedback.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          NewInstallActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://feedback.samplereader.example")));          
        }
      });
      
      
      ImageView btnTwitter= (ImageView) findViewById(R.id.ico_twitter);      
      // The social icons open fixed profile addresses through view intents.
      btnTwitter.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          NewInstallActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.twitter.com/SampleReader_en")));          
        }
      });      
      
      
      ImageView btnFacebook= (ImageView) findViewById(R.id.ico_facebook);      
      btnFacebook.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          NewInstallActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/samplereader")));          
        }
      });      

      
      
      btnFeatures.setOnClickListener(new View.OnClickListener()
      {
	@Override
	public void onClick(View v)
	{
	  // The features and what's-new addresses come from string resources, not from literals in the
	  // code.
	  Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url)));
	  NewInstallActivity.this.startActivity(myIntent);			
	}
      });
      
      btnNew.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.new_features_url)));
          NewInstallActivity.this.startActivity(myIntent);			
        }
      });      
      
  }
		

}
