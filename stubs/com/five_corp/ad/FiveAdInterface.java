// Stand-in for the Five ad network SDK's ad interface, which can't be had here.
package com.five_corp.ad;

public interface FiveAdInterface {
    FiveAdState getState();
}
