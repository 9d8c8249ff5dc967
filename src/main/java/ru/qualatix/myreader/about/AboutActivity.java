/*
 * Shows the about screen: the app name with the installed version appended, links detected in the
 * authors text, and two buttons. The buttons open a store page or a feedback page in whatever app
 * handles the view intent. The static version helper can be called from other code with any
 * Context.
 */
package ru.qualatix.myreader.about;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.regex.Pattern;

import ru.qualatix.common.RegistrationTools;
import ru.qualatix.myreader.R;

public class AboutActivity extends Activity
{

	/**
	 * Returns the versionName of the fixed package "ru.qualatix.myreader". Returns null, after
	 * logging, when that package is not found.
	 */
	public static String getVersionName(Context ctx)
	  {
	    PackageManager packageManager = ctx.getPackageManager();

	    String versionName = null;
	    try
	      {
		// The package name is fixed, so the result is that package's version whichever app's
		// context is passed in.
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

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.about);
    
    String ver = getVersionName(this);
    
    // If the version lookup fails, the title keeps its layout text unchanged.
    if(ver != null)
      {
        TextView appName = (TextView) findViewById(R.id.appName);
        appName.setText(appName.getText() + " v. " + ver);
      }

      TextView tv = (TextView) findViewById(R.id.tv_authors);
      
      Pattern pattern = Pattern.compile("www\\.samplereader\\.example");
      Linkify.addLinks(tv, pattern, "http://");
      
      pattern = Pattern.compile("www\\.samplereader-ru\\.example");
      Linkify.addLinks(tv, pattern, "http://");
      
      Button btnRate = (Button) findViewById(R.id.btn_rate);
      Button btnFeedback = (Button) findViewById(R.id.btn_feedback);      
      
      btnRate.setOnClickListener(new View.OnClickListener()
      {
	@Override
	public void onClick(View v)
	{
	  // RegistrationTools.isPro decides which of two store listings opens.
	  if(RegistrationTools.isPro(AboutActivity.this))
	    {
	      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.android.com/details?id=ru.qualatix.myreaderpro")));
	    }
	  else
	    {
	      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.android.com/details?id=ru.qualatix.myreader")));
	    }
	}
      });

      btnFeedback.setOnClickListener(new View.OnClickListener()
      {
	@Override
	public void onClick(View v)
	{
	  // Opens a fixed feedback address; startActivity throws ActivityNotFoundException if no app
	  // handles the view intent.
	  Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://feedback.samplereader.example"));
	  AboutActivity.this.startActivity(myIntent);			
	}
      });
      
  }
		

}
