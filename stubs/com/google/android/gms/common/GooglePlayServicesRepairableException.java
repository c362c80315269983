// Stand-in for Google Play services' GooglePlayServicesRepairableException: the library is not
// served here; only the type the code catches is needed.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
