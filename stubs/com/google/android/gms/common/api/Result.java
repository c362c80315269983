// Stand-in for Google Play services' Result: play-services-base is not usable here (it brings
// androidx); the Drive stand-in answers with these.
package com.google.android.gms.common.api;

public interface Result {

    Status getStatus();
}
