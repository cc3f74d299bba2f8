// Stand-in for the Google Mobile Ads class the code names g; the code only keeps it in a field.
package com.google.android.gms.ads;

public class g {
}
