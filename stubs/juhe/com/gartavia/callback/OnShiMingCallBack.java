// Stands in for the JuHe aggregation host: only what JuHeSdkContainer_TorlaVia uses, plus setters a host fills it with.
package com.gartavia.callback;

public interface OnShiMingCallBack {
}
