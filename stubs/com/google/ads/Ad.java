// Stand-in for the old AdMob SDK's Ad, which no registry serves.
package com.google.ads;

public interface Ad {
}
