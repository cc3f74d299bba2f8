// Stand-in for the Google Mobile Ads class the code names formats.d; the code only tests and casts it.
package com.google.android.gms.ads.formats;

public class d {
}
