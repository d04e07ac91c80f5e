// Stand-in for the Five ad network SDK's ad states, which can't be had here. An ad of this stand-in
// stays NOT_LOADED.
package com.five_corp.ad;

public enum FiveAdState {
    NOT_LOADED,
    LOADING,
    LOADED,
    SHOWING
}
