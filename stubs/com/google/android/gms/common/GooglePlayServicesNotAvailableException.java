// Stand-in for Google Play services' GooglePlayServicesNotAvailableException: the library is not
// served here; only the type the code catches is needed.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
