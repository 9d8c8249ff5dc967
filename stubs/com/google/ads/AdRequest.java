// Stand-in for the AdMob ad SDK (com.google.ads): an empty ad request.
package com.google.ads;

public class AdRequest {
}
