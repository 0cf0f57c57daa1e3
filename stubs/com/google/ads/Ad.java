// Stand-in for the ad service's Ad type, which no registry here serves: only what the app calls.
package com.google.ads;

public interface Ad {
}
